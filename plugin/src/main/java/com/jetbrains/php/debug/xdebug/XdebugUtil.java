package com.jetbrains.php.debug.xdebug;

import org.jetbrains.annotations.NotNull;

public final class XdebugUtil {

  public static final int DBGP_LOCAL_CONTEXT_ID = 0;
  public static final int DBGP_GLOBAL_CONTEXT_ID = 1;

  private XdebugUtil() {
  }

  /**
   * True only for text Integer.parseInt accepts, so values beyond the int range give false.
   */
  public static boolean isInteger(@NotNull final String value) {
    try {
      Integer.parseInt(value);
      return true;
    }
    catch (final NumberFormatException e) {
      return false;
    }
  }

  /** True for a known Xdebug version below 2.9 (those accept only the DBGp protocol). */
  public static boolean isBeforeXdebug29(String version) {
    int[] v = majorMinor(version);
    return v != null && (v[0] < 2 || v[0] == 2 && v[1] < 9);
  }

  /** True for a known Xdebug version of 3 or later (settings named the Xdebug 3 way). */
  public static boolean isAtLeastXdebug3(String version) {
    int[] v = majorMinor(version);
    return v != null && v[0] >= 3;
  }

  private static int[] majorMinor(String version) {
    if (version == null) return null;
    String[] parts = version.trim().split("[.\\-]");
    try {
      return new int[]{Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0};
    }
    catch (NumberFormatException e) {
      return null;
    }
  }
}
