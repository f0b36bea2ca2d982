/*
 * Application-wide ServerConnectionManager for Xdebug, fetched through ServiceManager, whose
 * createServer hook builds a new XdebugServer on each call.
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
  @NotNull
  protected XdebugServer createServer() {
    return new XdebugServer();
  }
}
