/*
 * Maps the protocol words enabled and disabled to two constants. Deserialize matches the text
 * exactly against each constant in turn, so any other word, or a different letter case, throws
 * IOException naming the word.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public enum DbgpBreakpointState {
  ENABLED("enabled"),
  DISABLED("disabled");

  private final String mySerialized;

  DbgpBreakpointState(String serialized) {
    mySerialized = serialized;
  }

  public static DbgpBreakpointState deserialize(@NotNull String serializedBreakpointState) throws IOException {
    for (DbgpBreakpointState reason : values()) {
      if (reason.mySerialized.equals(serializedBreakpointState)) {
        return reason;
      }
    }
    throw new IOException("Unknown breakpoint state: " + serializedBreakpointState);
  }
}
