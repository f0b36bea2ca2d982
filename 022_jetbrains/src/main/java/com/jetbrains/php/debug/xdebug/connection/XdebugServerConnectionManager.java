/*
 * Application service that supplies Xdebug servers to the generic connection manager; getInstance
 * looks up the registered instance, and createServer builds a new XdebugServer whenever the base
 * class requests one.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.components.ServiceManager;
import com.jetbrains.php.util.connection.ServerConnectionManager;

import org.jetbrains.annotations.NotNull;

public class XdebugServerConnectionManager extends ServerConnectionManager<XdebugServer> {
  public static XdebugServerConnectionManager getInstance() {
    return ServiceManager.getService(XdebugServerConnectionManager.class);
  }

  @NotNull
  @Override
  protected XdebugServer createServer() {
    return new XdebugServer();
  }
}
