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
}
