/*
 * Engine states read from a reply's status attribute, each tied to its wire string.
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

  DbgpStatus(final String serialized) {
    mySerialized = serialized;
  }

  /**
   * Only the five exact strings are accepted; anything else, including a value in different case,
   * fails with IOException.
   */
  public static DbgpStatus deserialize(@NotNull final String serializedStatus) throws IOException {
    for (DbgpStatus status : values()) {
      if (status.mySerialized.equals(serializedStatus)) {
        return status;
      }
    }
    throw new IOException("");
  }
}
