/*
 * Keeps a registry of running settings-broadcasting servers, matched by the port each listens on,
 * so that a repeated start request reuses a live server. start and statusChanged share the list
 * under one lock. A server joins the list when it is started and leaves it when it reports
 * STOPPED.
 */
package com.jetbrains.php.debug.zend.settingsBroadcasting;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.jetbrains.php.util.connection.ServerConnectionListener;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerBroadcastingServerConnectionManager implements ServerConnectionListener<ZendDebuggerBroadcastingServer> {
  private ArrayList<ZendDebuggerBroadcastingServer> myServerConnections = new ArrayList<ZendDebuggerBroadcastingServer>();
  private final Object myLock = new Object();

  /**
   * Returns the existing server when serverPort and debugPort both match it, and throws when the
   * port is already used with another debugPort. For example, a server on 10137 broadcasting 10000
   * is returned for start(10137, 10000) but rejects start(10137, 10001).
   */
  @NotNull
  public ZendDebuggerBroadcastingServer start(int serverPort, int debugPort) throws ExecutionException {
    synchronized (myLock) {
      for (ZendDebuggerBroadcastingServer server : myServerConnections) {
        if (server.getPort() == serverPort) {
          if (server.getZendDebuggerPort() == debugPort) {
            return server;
          } else {
            throw new ExecutionException("Zend Debugger settings broadcasting is already launched");
          }
        }
      }

      ZendDebuggerBroadcastingServer connection = new ZendDebuggerBroadcastingServer(debugPort);
      myServerConnections.add(connection);
      // The manager registers itself before listening starts, so the server's STOPPED status
      // reaches statusChanged and the entry is removed.
      connection.addListener(this, ApplicationManager.getApplication());
      connection.startListening(serverPort);
      return connection;
    }
  }

  /**
   * Only STOPPED matters here: it unhooks the manager and drops the server, which frees its port
   * for a later start.
   */
  public void statusChanged(@NotNull ZendDebuggerBroadcastingServer connection, ServerConnectionStatus status) {
    synchronized (myLock) {
      switch (status) {
        case STOPPED:
          connection.removeListener(this);
          myServerConnections.remove(connection);
          break;
      }
    }
  }

  public static ZendDebuggerBroadcastingServerConnectionManager getInstance() {
    return ServiceManager.getService(ZendDebuggerBroadcastingServerConnectionManager.class);
  }
}
