// Stand-in for the IDE platform's Comparing: null-safe equality and comparison.
package com.intellij.openapi.util;

import java.util.Arrays;
import java.util.Objects;

public final class Comparing {
  private Comparing() {
  }

  public static <T> boolean equal(T a, T b) {
    if (a instanceof Object[] && b instanceof Object[]) return Arrays.deepEquals((Object[])a, (Object[])b);
    return Objects.equals(a, b);
  }

  public static boolean equal(String a, String b, boolean caseSensitive) {
    if (a == null || b == null) return a == b;
    return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
  }

  public static boolean strEqual(String a, String b) {
    return Objects.equals(a == null || a.isEmpty() ? null : a, b == null || b.isEmpty() ? null : b);
  }

  public static <T extends Comparable<? super T>> int compare(T a, T b) {
    if (a == b) return 0;
    if (a == null) return -1;
    if (b == null) return 1;
    return a.compareTo(b);
  }

  public static int compare(int a, int b) {
    return Integer.compare(a, b);
  }

  public static int compare(boolean a, boolean b) {
    return Boolean.compare(a, b);
  }

  public static int hashcode(Object o) {
    return o == null ? 0 : o.hashCode();
  }


  public static boolean strEqual(String a, String b, boolean caseSensitive) {
    return equal(a == null ? "" : a, b == null ? "" : b, caseSensitive);
  }

  /** Whether the two collections hold the same elements, ignoring order and repeats. */
  public static <T> boolean haveEqualElements(java.util.Collection<? extends T> a, java.util.Collection<? extends T> b) {
    // Unlike the platform, which returns false when the sizes differ, this counts [x, x] and [x]
    // as equal.
    return new java.util.HashSet<T>(a).equals(new java.util.HashSet<T>(b));
  }
}
