// Stand-in for the IDE platform's ArrayUtil: small array helpers.
package com.intellij.util;

import java.util.Collection;

public final class ArrayUtil {
  private ArrayUtil() {
  }

  public static String[] toStringArray(Collection<String> collection) {
    return collection == null ? new String[0] : collection.toArray(new String[0]);
  }

  public static <T> boolean isEmpty(T[] array) {
    return array == null || array.length == 0;
  }
}
