/*
 * Holds the DBGP global context id constant and a test of whether a string parses as a decimal
 * Java int.
 */
package com.jetbrains.php.debug.xdebug;

import org.jetbrains.annotations.NotNull;

public final class XdebugUtil {
  public static final int DBGP_GLOBAL_CONTEXT_ID = 1;

  private XdebugUtil() {
  }

  public static boolean isInteger(@NotNull String value) {
    try {
      Integer.parseInt(value);
      return true;
    }
    catch (NumberFormatException ignored) {
    }
    return false;
  }
}
