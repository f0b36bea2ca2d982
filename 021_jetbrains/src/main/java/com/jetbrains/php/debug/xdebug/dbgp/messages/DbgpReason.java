/*
 * Reasons a debugger reply can carry, each tied to its wire string.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public enum DbgpReason {
  OK("ok"),
  ERROR("error"),
  ABORTED("aborted"),
  EXCEPTION("exception");

  private final String mySerialized;

  DbgpReason(final String serialized) {
    mySerialized = serialized;
  }

  /**
   * Does a linear search for an exact match; an unknown string such as warning fails with
   * IOException.
   */
  public static DbgpReason deserialize(@NotNull final String serializedReason) throws IOException {
    for (DbgpReason reason : values()) {
      if (reason.mySerialized.equals(serializedReason)) {
        return reason;
      }
    }
    throw new IOException("");
  }
}
