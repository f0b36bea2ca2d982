/*
 * Maps the reason words ok, error, aborted and exception to constants by exact match; unknown text
 * throws IOException.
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

  DbgpReason(String serialized) {
    mySerialized = serialized;
  }

  public static DbgpReason deserialize(@NotNull String serializedReason) throws IOException {
    for (DbgpReason reason : values()) {
      if (reason.mySerialized.equals(serializedReason)) {
        return reason;
      }
    }
    throw new IOException("");
  }
}
