/*
 * Adapts the generic PhpDebugServer to Xdebug by supplying its three overridden hooks: a fixed
 * display name, an XdebugConnection built around each input/output stream pair, and an
 * XdebugExternalConnectionHandler for a given connection. The handler also receives this server
 * instance.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.debug.connection.PhpDebugServer;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class XdebugServer extends PhpDebugServer<XdebugConnection> {

  @Override
  @NotNull
  public String getDescriptiveName() {
    return DESCRIPTIVE_NAME;
  }

  @Override
  protected XdebugConnection createConnection(@NotNull InputStream stream, @NotNull OutputStream outStream) {
    return new XdebugConnection(stream, outStream);
  }

  @Override
  protected PhpDebugExternalConnectionHandler<XdebugConnection> createExternalConnectionHandler(@NotNull XdebugConnection connection) {
    return new XdebugExternalConnectionHandler(connection, this);
  }

  /**
   * Static, so callers can name the server without an instance; getDescriptiveName returns this
   * same value.
   */
  public static final String DESCRIPTIVE_NAME = "Xdebug Server";
}
