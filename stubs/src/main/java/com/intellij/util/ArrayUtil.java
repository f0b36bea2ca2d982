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

  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  public static Object[] append(Object[] array, Object element) {
    Object[] result = java.util.Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  public static Object[] toObjectArray(java.util.Collection<?> collection) {
    return collection.toArray();
  }

  public static void reverseArray(int[] array) {
    for (int i = 0, j = array.length - 1; i < j; i++, j--) {
      int t = array[i];
      array[i] = array[j];
      array[j] = t;
    }
  }
}
