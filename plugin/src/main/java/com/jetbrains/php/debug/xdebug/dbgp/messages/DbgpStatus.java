/*
 * Maps the status words starting, stopping, stopped, running and break to constants by exact
 * match; unknown text throws IOException.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public enum DbgpStatus {
  STARTING("starting"),
  STOPPING("stopping"),
  STOPPED("stopped"),
  RUNNING("running"),
  BREAK("break");

  private final String mySerialized;

  DbgpStatus(String serialized) {
    mySerialized = serialized;
  }

  public static DbgpStatus deserialize(@NotNull String serializedStatus) throws IOException {
    for (DbgpStatus status : values()) {
      if (status.mySerialized.equals(serializedStatus)) {
        return status;
      }
    }
    throw new IOException("");
  }
}
