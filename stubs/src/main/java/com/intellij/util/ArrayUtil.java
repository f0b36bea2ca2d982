// Stand-in for the IDE platform's ArrayUtil: shared empty arrays and small array helpers.
package com.intellij.util;

public final class ArrayUtil {
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  private ArrayUtil() {
  }
}
