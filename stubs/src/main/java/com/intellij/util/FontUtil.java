// Stand-in for the IDE platform's FontUtil: typographic spaces and arrows for UI text.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class FontUtil {
  private FontUtil() {
  }

  /** A space followed by a thin space (U+2009). */
  public static @NotNull String spaceAndThinSpace() {
    return " \u2009";
  }

  public static @NotNull String thinSpace() {
    return "\u2009";
  }
}
