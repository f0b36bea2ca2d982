// Stand-in for the IDE platform's StringUtilRt: basic string helpers.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.Nullable;

/**
 * Routes each helper to StringUtil, so its results are StringUtil's.
 */
public final class StringUtilRt {
  private StringUtilRt() {
  }

  public static int parseInt(@Nullable String s, int defaultValue) {
    return StringUtil.parseInt(s, defaultValue);
  }

  public static boolean isEmpty(@Nullable CharSequence s) {
    return StringUtil.isEmpty(s);
  }

  public static boolean equal(@Nullable CharSequence a, @Nullable CharSequence b, boolean caseSensitive) {
    return caseSensitive ? StringUtil.equals(a, b) : StringUtil.equalsIgnoreCase(a, b);
  }
}
