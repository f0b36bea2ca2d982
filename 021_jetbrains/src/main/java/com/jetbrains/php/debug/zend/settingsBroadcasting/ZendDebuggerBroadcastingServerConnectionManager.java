/*
 * Keeps one broadcasting server per listening port, so repeated starts on a port share a server as
 * long as they ask for the same Zend Debugger port. Servers are dropped from the registry when
 * they report STOPPED, which lets a later start on that port create a fresh one.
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

  @NotNull
  public ZendDebuggerBroadcastingServer start(int port, int zendDebugPort) throws ExecutionException {
    synchronized (myLock) {
      // A port already used by a server with a different debugger port is a conflict: start(20080,
      // 10137) after start(20080, 10000) throws, while repeating start(20080, 10000) returns the
      // existing server.
      for (ZendDebuggerBroadcastingServer serverConnection : myServerConnections) {
        if (serverConnection.getPort() == port) {
          int connectionPort = serverConnection.getZendDebuggerPort();
          if (connectionPort == zendDebugPort) {
            return serverConnection;
          }
          throw new ExecutionException("Zend Debugger settings broadcasting is already launched");
        }
      }

      ZendDebuggerBroadcastingServer zendDebuggerBroadcastingServer = new ZendDebuggerBroadcastingServer(zendDebugPort);
      myServerConnections.add(zendDebuggerBroadcastingServer);
      // The new server is recorded and subscribed to inside the lock before it starts listening.
      zendDebuggerBroadcastingServer.addListener(this, ApplicationManager.getApplication());
      zendDebuggerBroadcastingServer.startListening(port);
      return zendDebuggerBroadcastingServer;
    }
  }

  public void statusChanged(@NotNull ZendDebuggerBroadcastingServer serverConnection, ServerConnectionStatus connectionStatus) {
    synchronized (myLock) {
      switch (connectionStatus) {
        // Unsubscribing and forgetting the server frees its port for a new start call; other
        // statuses change nothing.
        case STOPPED:
          serverConnection.removeListener(this);
          myServerConnections.remove(serverConnection);
          break;
      }
    }
  }

  public static ZendDebuggerBroadcastingServerConnectionManager getInstance() {
    return ServiceManager.getService(ZendDebuggerBroadcastingServerConnectionManager.class);
  }
}
