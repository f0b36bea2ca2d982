/*
 * Compares string arrays element by element from the front or the back, each method stopping at
 * the first pair that differs, with a flag or a fixed rule choosing case-sensitive or
 * case-insensitive matching.
 */
package com.jetbrains.php.util;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class PhpStringUtil {

  @NotNull
  public static String[] intersectFromBegin(String[] a, String[] b, boolean caseSensitive) {
    int idx;
    for(idx = 0; idx < a.length && idx < b.length; idx++) {
      if (!(caseSensitive ? a[idx].equals(b[idx]) : a[idx].equalsIgnoreCase(b[idx]))) {
        break;
      }
    }
    return Arrays.copyOfRange(a, 0, idx);
  }

  @NotNull
  public static String[] intersectFromEnd(String[] a, String[] b, boolean caseSensitive) {
    int idx1 = a.length - 1;
    int idx2 = b.length - 1;
    while (idx1 > -1 && idx2 > -1) {
      if (!(caseSensitive ? a[idx1].equals(b[idx2]) : a[idx1].equalsIgnoreCase(b[idx2]))) {
        break;
      }
      idx1--;
      idx2--;
    }
    // idx1 ends on the last mismatch, or at -1 when all of a matched, so the copy starts just
    // after it.
    return Arrays.copyOfRange(a, idx1 + 1, a.length);
  }

  @NotNull
  public static String[] subtractFromBegin(String[] from, String[] sub, boolean caseSensitive) {
    int idx;
    for(idx = 0; idx < from.length && idx < sub.length; idx++) {
      if (!isEquals(sub[idx], from[idx], caseSensitive)) {
        break;
      }
    }
    // A partial match still removes the matched part: {a,b,c} minus {a,x} gives {b,c}. With no
    // match, the same array instance comes back, not a copy.
    return idx == 0 ? from : Arrays.copyOfRange(from, idx, from.length);
  }

  @NotNull
  public static String[] subtractFromEnd(String[] from, String[] sub, boolean caseSensitive) {
    int idx1 = from.length - 1;
    int idx2 = sub.length - 1;
    while (idx1 > -1 && idx2 > -1) {
      if (!(caseSensitive ? from[idx1].equals(sub[idx2]) : from[idx1].equalsIgnoreCase(sub[idx2]))) {
        break;
      }
      idx1--;
      idx2--;
    }
    return Arrays.copyOfRange(from, 0, idx1 + 1);
  }

  /**
   * True when a is a prefix of b, note the parameter order; an empty a is a prefix of anything,
   * and an a longer than b fails.
   */
  public static boolean isPrefix(String[] b, String[] a, boolean caseSensitive)
  {
    for(int i = 0; i < a.length; i++)
    {
      if (i >= b.length) return false;    
      if (!isEquals(a[i], b[i], caseSensitive)) return false;
    }
    return true;
  }

  public static boolean isPrefix(String[] b, String[] a)
  {
    return isPrefix(b, a, false);
  }

  public static boolean isSuffix(String[] b, String[] a)
  {
    // Always case-insensitive; the loop stops when either array runs out, so the result is true
    // when the shorter array is a suffix of the longer, whichever that is.
    int idx1 = b.length - 1;
    int idx2 = a.length - 1;
    while (idx1 > -1 && idx2 > -1)
    {
      if (!a[idx2].equalsIgnoreCase(b[idx1])) return false;
      idx1--;
      idx2--;
    }
    return true;
  }

  public static boolean isEquals(String[] a, String[] b, boolean caseSensitive)
  {
    if (a.length != b.length) return false;
    for(int i = 0; i < a.length; i++)
    {
      if (!(caseSensitive ? a[i].equals(b[i]) : a[i].equalsIgnoreCase(b[i])))  return false;
    }
    return true; 
  }
  
  public static boolean isEquals(@NotNull String a, @NotNull String b, boolean caseSensitive)
  {
    return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
  }
  
}
