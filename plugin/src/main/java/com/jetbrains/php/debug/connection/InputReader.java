package com.jetbrains.php.debug.connection;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the engine's messages from a debugger connection, one message a call; fails with an
 * IOException when the stream ends or a packet can't be read.
 */
public interface InputReader<I extends InputMessage> {
  @NotNull
  I read() throws IOException;
}
