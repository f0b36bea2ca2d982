// Stand-in for the IDE platform's ArrayUtil: array helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Objects;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final char[] EMPTY_CHAR_ARRAY = new char[0];

  private ArrayUtil() {
  }

  public static String @NotNull [] toStringArray(@Nullable Collection<String> collection) {
    return collection == null || collection.isEmpty() ? EMPTY_STRING_ARRAY : collection.toArray(EMPTY_STRING_ARRAY);
  }

  public static Object @NotNull [] toObjectArray(@NotNull Collection<?> collection) {
    return collection.toArray();
  }

  @SuppressWarnings("unchecked")
  public static <T> T @NotNull [] toObjectArray(@NotNull Collection<? extends T> collection, @NotNull Class<T> aClass) {
    return collection.toArray((T[])Array.newInstance(aClass, collection.size()));
  }

  @SuppressWarnings("unchecked")
  public static <T> T @NotNull [] append(T @NotNull [] src, T element) {
    T[] result = (T[])Array.newInstance(src.getClass().getComponentType(), src.length + 1);
    System.arraycopy(src, 0, result, 0, src.length);
    result[src.length] = element;
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T> T @NotNull [] prepend(T element, T @NotNull [] src) {
    T[] result = (T[])Array.newInstance(src.getClass().getComponentType(), src.length + 1);
    System.arraycopy(src, 0, result, 1, src.length);
    result[0] = element;
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T> T @NotNull [] mergeArrays(T @NotNull [] a, T @NotNull ... b) {
    if (a.length == 0) return b;
    if (b.length == 0) return a;
    T[] result = (T[])Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  public static boolean regionMatches(@NotNull CharSequence text, int start, @NotNull CharSequence prefix) {
    if (start < 0 || start + prefix.length() > text.length()) return false;
    for (int i = 0; i < prefix.length(); i++) {
      if (text.charAt(start + i) != prefix.charAt(i)) return false;
    }
    return true;
  }

  @SafeVarargs
  public static <T> boolean contains(@Nullable T o, T @NotNull ... objects) {
    return indexOf(objects, o) >= 0;
  }

  public static boolean contains(char c, char @NotNull [] chars) {
    for (char x : chars) if (x == c) return true;
    return false;
  }

  public static <T> int indexOf(T @NotNull [] objects, @Nullable T object) {
    for (int i = 0; i < objects.length; i++) {
      if (Objects.equals(objects[i], object)) return i;
    }
    return -1;
  }

  public static int indexOf(int @NotNull [] ints, int value) {
    for (int i = 0; i < ints.length; i++) if (ints[i] == value) return i;
    return -1;
  }

  public static <T> int lastIndexOf(T @NotNull [] objects, @Nullable T object) {
    for (int i = objects.length - 1; i >= 0; i--) {
      if (Objects.equals(objects[i], object)) return i;
    }
    return -1;
  }

  public static <T> int indexOfIdentity(T @NotNull [] objects, T object) {
    for (int i = 0; i < objects.length; i++) if (objects[i] == object) return i;
    return -1;
  }

  public static <T> int find(T @NotNull [] objects, T object) {
    return indexOf(objects, object);
  }

  public static <T> @Nullable T getFirstElement(T @Nullable [] array) {
    return array == null || array.length == 0 ? null : array[0];
  }

  public static <T> @Nullable T getLastElement(T @Nullable [] array) {
    return array == null || array.length == 0 ? null : array[array.length - 1];
  }

  public static boolean isEmpty(Object @Nullable [] array) {
    return array == null || array.length == 0;
  }

  @SuppressWarnings("unchecked")
  public static <T> T @NotNull [] reverseArray(T @NotNull [] array) {
    T[] result = (T[])Array.newInstance(array.getClass().getComponentType(), array.length);
    for (int i = 0; i < array.length; i++) result[i] = array[array.length - 1 - i];
    return result;
  }

  public static String @NotNull [] newStringArray(int count) {
    return count == 0 ? EMPTY_STRING_ARRAY : new String[count];
  }

  public static int @NotNull [] newIntArray(int count) {
    return count == 0 ? EMPTY_INT_ARRAY : new int[count];
  }

  public static void reverseArray(int[] array) {
    for (int i = 0, j = array.length - 1; i < j; i++, j--) {
      int t = array[i];
      array[i] = array[j];
      array[j] = t;
    }
  }
}
