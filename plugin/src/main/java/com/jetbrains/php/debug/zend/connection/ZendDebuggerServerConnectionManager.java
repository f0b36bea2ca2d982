/*
 * Application service that supplies the Zend Debugger server to the shared connection manager
 * logic, which calls createServer for each new server instance.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.components.ServiceManager;
import com.jetbrains.php.util.connection.ServerConnectionManager;

import org.jetbrains.annotations.NotNull;

/**
 * @see ServerConnectionManager
 */
public class ZendDebuggerServerConnectionManager extends ServerConnectionManager<ZendDebuggerServer> {

  public static ZendDebuggerServerConnectionManager getInstance() {
    return ServiceManager.getService(ZendDebuggerServerConnectionManager.class);
  }

  @Override
  @NotNull
  protected ZendDebuggerServer createServer() {
    // Each call returns a fresh server instance, never a shared one.
    return new ZendDebuggerServer();
  }
}
