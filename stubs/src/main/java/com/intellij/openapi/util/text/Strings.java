// Stand-in for the IDE platform's Strings: basic string helpers.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Strings {
  private Strings() {
  }

  public static boolean isEmpty(@Nullable CharSequence s) {
    return StringUtil.isEmpty(s);
  }

  public static @NotNull String notNullize(@Nullable String s) {
    return StringUtil.notNullize(s);
  }

  public static boolean isNotEmpty(@Nullable CharSequence s) {
    return !isEmpty(s);
  }

  /** The same string object (or both null). */
  public static boolean areSameInstance(@Nullable String s1, @Nullable String s2) {
    return s1 == s2;
  }
}
