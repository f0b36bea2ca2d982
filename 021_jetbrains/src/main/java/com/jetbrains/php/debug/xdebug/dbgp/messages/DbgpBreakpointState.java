/*
 * Maps the two breakpoint states to the strings enabled and disabled defined in
 * BreakpointSetRequest, and back again.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public enum DbgpBreakpointState {
  ENABLED(BreakpointSetRequest.STATE_ENABLED),
  DISABLED(BreakpointSetRequest.STATE_DISABLED);

  private final String mySerialized;

  DbgpBreakpointState(final String serialized) {
    mySerialized = serialized;
  }

  /**
   * Looks for an exact, case-sensitive match on the serialized string; anything else, such as
   * Enabled, fails with an IOException that names the value.
   */
  public static DbgpBreakpointState deserialize(@NotNull final String serializedBreakpointState) throws IOException {
    for (DbgpBreakpointState reason : values()) {
      if (reason.mySerialized.equals(serializedBreakpointState)) {
        return reason;
      }
    }
    throw new IOException("Unknown breakpoint state: " + serializedBreakpointState);
  }
}
