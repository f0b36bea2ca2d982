/*
 * An application-level service that gives the generic server-connection manager its Zend Debugger
 * server, building a new ZendDebuggerServer whenever createServer is called.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.components.ServiceManager;
import com.jetbrains.php.util.connection.ServerConnectionManager;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerServerConnectionManager extends ServerConnectionManager<ZendDebuggerServer> {
  /**
   * Looks up the registered application service through ServiceManager.
   */
  public static ZendDebuggerServerConnectionManager getInstance() {
    return ServiceManager.getService(ZendDebuggerServerConnectionManager.class);
  }

  @NotNull
  @Override
  protected ZendDebuggerServer createServer() {
    return new ZendDebuggerServer();
  }
}
