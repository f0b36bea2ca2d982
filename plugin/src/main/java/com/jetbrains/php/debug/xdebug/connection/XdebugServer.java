/*
 * Xdebug-specific debug server. It wraps each input and output stream pair in an XdebugConnection
 * and hands that connection to an XdebugExternalConnectionHandler that is bound back to this
 * server. Remote file URLs are turned into paths through XdebugDriver.urlToPath. The superclass
 * decides when these factory methods are called.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.xdebug.debugger.XdebugDriver;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class XdebugServer extends PhpDebugServer<XdebugConnection> {

  /**
   * This is the public constant that getDescriptiveName returns, so other code can compare against
   * the same text.
   */
  public static final String DESCRIPTIVE_NAME = "Xdebug Server";

  @Override
  public @NotNull String getDescriptiveName() {
    return DESCRIPTIVE_NAME;
  }

  @Override
  protected XdebugConnection createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    return new XdebugConnection(inputStream, outputStream);
  }

  @Override
  protected PhpDebugExternalConnectionHandler<XdebugConnection> createExternalConnectionHandler(@NotNull XdebugConnection connection) {
    return new XdebugExternalConnectionHandler(connection, this);
  }

  @Override
  public @NotNull PhpDebugPathExtractor createPathFromUrlExtractor() {
    return new XdebugPathExtractor();
  }

  /**
   * Holds no state of its own and only delegates to XdebugDriver, so any instance can be used for
   * any number of paths.
   */
  private static class XdebugPathExtractor implements PhpDebugPathExtractor {
    @Override
    public @NotNull String extractPath(@NotNull String remoteFilePath) {
      return XdebugDriver.urlToPath(remoteFilePath);
    }
  }
}
