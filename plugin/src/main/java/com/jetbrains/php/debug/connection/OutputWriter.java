package com.jetbrains.php.debug.connection;

import java.io.IOException;

/**
 * Writes the IDE's messages to a debugger connection in the protocol's own form.
 */
public interface OutputWriter<O extends OutputMessage> {
  void write(O output) throws IOException;
}
