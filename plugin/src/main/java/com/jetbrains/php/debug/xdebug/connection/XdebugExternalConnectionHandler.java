/*
 * Accepts incoming Xdebug connections for a project. The connection, a debugger id and the server
 * go to the base handler; every connection is accepted, the reported file URL becomes a local
 * path, and the connection is passed to the project's external-connections manager.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;

import com.jetbrains.php.util.pathmapper.PhpPathMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugExternalConnectionHandler extends PhpDebugExternalConnectionHandler<XdebugConnection> {
  public XdebugExternalConnectionHandler(@NotNull XdebugConnection connection, @NotNull XdebugServer debugServer) {
    // Passes the same id string that getDebuggerId returns.
    super(connection, "php.debugger.XDebug", debugServer);
  }

  @NotNull
  @Override
  protected String getDebuggerId() {
    return "php.debugger.XDebug";
  }

  @Override
  protected boolean canAcceptConnection(@NotNull Project project, @NotNull String requestUri, @NotNull String remoteFilePath) {
    // Xdebug has no system requests to filter out: every incoming connection is taken.
    return true;
  }

  @NotNull
  @Override
  protected String extractPath(@NotNull String remoteFilePath) {
    // Xdebug reports files as URLs, e.g. file:///var/www/index.php.
    return PhpPathMapper.urlToPath(remoteFilePath);
  }

  @Override
  protected void handleConnection(@NotNull XdebugConnection connection, @NotNull Project project, @Nullable String serverName) {
    XdebugExternalConnectionsProjectManager connectionsManager = XdebugExternalConnectionsProjectManager.getInstance(project);
    // The connection is scheduled rather than run here, and serverName may be null when passed on.
    connectionsManager.scheduleConnection(connection, serverName);
  }
}
