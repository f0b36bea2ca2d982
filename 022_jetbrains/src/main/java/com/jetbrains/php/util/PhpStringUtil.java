package com.jetbrains.php.util;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Tool class for different low-level string manipulations
 */
public class PhpStringUtil {

  /**
   * Returns a copy of the leading elements of <code>where</code> that are equal
   * to the elements of <code>what</code> at the same positions
   */
  @NotNull
  public static String[] intersectFromBegin(String[] where, String[] what, boolean sensitive) {
    // Stops at the first mismatch or at the end of the shorter array. The elements come from
    // where, so they keep its case: {"A","b","c"} against {"a","b","x"}, ignoring case, gives
    // {"A","b"}.
    int resultSize = 0;
    while (
      resultSize < where.length && resultSize < what.length && (
        sensitive ? where[resultSize].equals(what[resultSize])
                  : where[resultSize].equalsIgnoreCase(what[resultSize])

      )
    ) {
      ++resultSize;
    }

    return Arrays.copyOfRange(where, 0, resultSize);
  }

  /**
   * Returns a copy of the trailing elements of <code>where</code> that are equal
   * to the trailing elements of <code>what</code>
   * For example: a = <code>{"Abc", "mno", "def", "ghi"}</code>, b = <code>{"uvw", "xyz", "def", "ghi"}</code>;
   *              result is <code>{"def", "ghi"}</code>
   */
  @NotNull
  public static String[] intersectFromEnd(String[] where, String[] what, boolean sensitive) {
    int lastFromWhere = where.length - 1;
    int lastFromWhat = what.length - 1;
    while (
      (lastFromWhere > -1) && (lastFromWhat > -1) && (
        sensitive ? where[lastFromWhere].equals(what[lastFromWhat])
                  : where[lastFromWhere].equalsIgnoreCase(what[lastFromWhat])

      )
    ) {
      --lastFromWhat;
      --lastFromWhere;
    }

    // The copy starts at the first matched index. When the last elements differ, the range is
    // empty and the result is {}.
    return Arrays.copyOfRange(where, lastFromWhere + 1, where.length);
  }

  /**
   * Subtract <code>what</code> array from the beginning of <code>where</code> array
   * @param where where to subtract, 'minuend'
   * @param what what to be subtracted, 'subtrahend'
   * @param sensitive should comparison be sensitive or not
   * @return <code>where</code> itself if nothing matched, otherwise the rest of it
   */
  @NotNull
  public static String[] subtractFromBegin (String[] where, String[] what, boolean sensitive) {
    int whatIndex = 0;
    // Only the common prefix is removed, and what need not match in full: {"a","b","c"} minus
    // {"a","x"} gives {"b","c"}.
    while (
      whatIndex < where.length && whatIndex < what.length && isEquals(what[whatIndex], where[whatIndex], sensitive)
    ) ++whatIndex;

    // When nothing matches, the same where instance is returned rather than a copy, so changing
    // the result changes where.
    return whatIndex == 0 ? where : Arrays.copyOfRange(where, whatIndex, where.length);
  }

  /**
   * Subtract <code>what</code> array from the end of <code>where</code> array,
   * i.e. drops the trailing elements of <code>where</code> that are equal to the trailing elements of <code>what</code>
   */
  @NotNull
  public static String[] subtractFromEnd (String[] where, String[] what, boolean sensitive) {
    int whereIndex = where.length - 1;
    int whatIndex = what.length - 1;

    while (whereIndex > -1 && whatIndex > -1 && (
      sensitive ? where[whereIndex].equals(what[whatIndex])
                : where[whereIndex].equalsIgnoreCase(what[whatIndex])
    )) {
      --whatIndex;
      --whereIndex;
    }

    // Always returns a fresh copy. whereIndex + 1 is the count of leading elements left:
    // {"a","b","c"} minus {"x","c"} gives {"a","b"}.
    return Arrays.copyOfRange(where, 0, whereIndex + 1);
  }

  /**
   * Checks that <code>where</code> is started with <code>what</code>, i.e. part equality
   * @param where the array to be checked
   * @param what the prefix part
   * @param caseSensitive should comparison be thorough
   * @return true if <code>where</code> is started with <code>what</code>
   */
  public static boolean isPrefix (String[] where, String[] what, boolean caseSensitive) {
    // An empty what is a prefix of anything. A what longer than where never is.
    for (int idx = 0; idx < what.length; ++idx) {
      if (idx >= where.length || !isEquals(what[idx], where[idx], caseSensitive)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The same as <code>isPrefix</code> method with case-insensitive policy
   */
  public static boolean isPrefix (String[] where, String[] what) {
    return isPrefix(where, what, false);
  }

  /**
   * Checks, ignoring case, that the trailing elements of both arrays are equal
   * up to the length of the shorter one
   */
  public static boolean isSuffix(String[] where, String[] what) {
    // Always ignores case, and only the overlap is compared. {"a","B"} and {"b"} give true, and an
    // empty array on either side gives true.
    int whatIndex = what.length - 1;
    int whereIndex = where.length - 1;

    while (whatIndex > -1 && whereIndex > -1) {
      if (!what[whatIndex].equalsIgnoreCase(where[whereIndex])) {
        return false;
      }

      --whatIndex;
      --whereIndex;
    }

    return true;
  }

  public static boolean isEquals (String[] a, String[] b, boolean sensitive) {
    // Arrays of different lengths are never equal, even when one is a prefix of the other.
    if (a.length != b.length) {
      return false;
    }

    for (int i = 0; i < a.length; ++i) {
      if (sensitive ? !a[i].equals(b[i]) : !a[i].equalsIgnoreCase(b[i])) {
        return false;
      }
    }

    return true;
  }


  /**
   * Checks equality taking into account case sensitive
   */
  public static boolean isEquals (@NotNull String a, @NotNull String b, boolean sensitive) {
    return sensitive ? a.equals(b) : a.equalsIgnoreCase(b);
  }
}
