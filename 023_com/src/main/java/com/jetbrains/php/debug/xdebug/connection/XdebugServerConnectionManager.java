/*
 * Registers the Xdebug connection manager as a service looked up through ServiceManager, and gives
 * its generic superclass a new XdebugServer each time the createServer hook is called.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.components.ServiceManager;
import com.jetbrains.php.util.connection.ServerConnectionManager;

import org.jetbrains.annotations.NotNull;

public class XdebugServerConnectionManager extends ServerConnectionManager<XdebugServer> {

  public static XdebugServerConnectionManager getInstance() {
    return ServiceManager.getService(XdebugServerConnectionManager.class);
  }

  @Override
  protected @NotNull XdebugServer createServer() {
    return new XdebugServer();
  }
}
