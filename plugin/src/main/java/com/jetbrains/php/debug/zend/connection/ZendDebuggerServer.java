/*
 * Creates the Zend Debugger connection for each pair of socket streams, and the external
 * connection handler that screens and schedules it. It also provides the URL-to-path extractor the
 * debug framework uses for remote file paths.
 */
package com.jetbrains.php.debug.zend.connection;

import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerServer extends PhpDebugServer<ZendDebuggerConnection> {
  public static final String DESCRIPTIVE_NAME = "Zend Debugger Server";

  @Override
  @NotNull
  public String getDescriptiveName() {
    return DESCRIPTIVE_NAME;
  }

  @Override
  protected ZendDebuggerConnection createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    return new ZendDebuggerConnection(inputStream, outputStream);
  }

  @Override
  protected PhpDebugExternalConnectionHandler<ZendDebuggerConnection> createExternalConnectionHandler(@NotNull ZendDebuggerConnection connection) {
    // Passing this server lets the handler refer back to the server that accepted the connection.
    return new ZendDebuggerExternalConnectionHandler(connection, this);
  }

  @NotNull
  @Override
  public PhpDebugPathExtractor createPathFromUrlExtractor() {
    return new ZendDebuggerPathExtractor();
  }

  /**
   * Does the same URL-to-path conversion as the handler's extractPath, for callers that only have
   * the server.
   */
  private static class ZendDebuggerPathExtractor implements PhpDebugPathExtractor {
    @NotNull
    @Override
    public String extractPath(@NotNull String remoteFilePath) {
      return PhpPathMapper.urlToPath(remoteFilePath);
    }
  }
}
