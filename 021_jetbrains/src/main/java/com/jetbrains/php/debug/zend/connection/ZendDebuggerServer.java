/*
 * Adapts the generic debug server to the Zend Debugger protocol. Each input/output stream pair is
 * wrapped in a new ZendDebuggerConnection. Externally started connections get a
 * ZendDebuggerExternalConnectionHandler tied to this server.
 */
package com.jetbrains.php.debug.zend.connection;

import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.debug.connection.PhpDebugServer;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerServer extends PhpDebugServer<ZendDebuggerConnection> {
  /**
   * A public constant, so the same label can be used without a server instance.
   */
  public static final String DESCRIPTIVE_NAME = "Zend Debugger Server";

  @NotNull
  @Override
  public String getDescriptiveName() {
    return DESCRIPTIVE_NAME;
  }

  @Override
  protected ZendDebuggerConnection createConnection(@NotNull final InputStream inputStream,
                                                    @NotNull final OutputStream outputStream) {
    // Each call creates a fresh connection over the given streams.
    return new ZendDebuggerConnection(inputStream, outputStream);
  }

  @Override
  protected PhpDebugExternalConnectionHandler<ZendDebuggerConnection> createExternalConnectionHandler(
    @NotNull final ZendDebuggerConnection connection) {
    return new ZendDebuggerExternalConnectionHandler(connection, this);
  }
}
