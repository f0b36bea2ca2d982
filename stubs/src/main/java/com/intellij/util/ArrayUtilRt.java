// Stand-in for the IDE platform's ArrayUtilRt: basic array helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Objects;

public final class ArrayUtilRt {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  private ArrayUtilRt() {
  }

  public static String @NotNull [] toStringArray(@Nullable Collection<String> collection) {
    return collection == null || collection.isEmpty() ? EMPTY_STRING_ARRAY : collection.toArray(EMPTY_STRING_ARRAY);
  }

  public static <T> int find(T @NotNull [] array, T element) {
    for (int i = 0; i < array.length; i++) {
      if (Objects.equals(array[i], element)) return i;
    }
    return -1;
  }
}
