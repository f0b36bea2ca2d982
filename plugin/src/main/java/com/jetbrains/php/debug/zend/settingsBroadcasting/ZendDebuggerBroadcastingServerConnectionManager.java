/*
 * Keeps one settings-broadcasting server per listening port and drops a server from its list once
 * that server reports STOPPED. start reuses a server on the same port when the debugger port
 * matches and throws when it differs. Otherwise it creates, records, subscribes to and starts a
 * new server. All of this runs under one lock that statusChanged shares.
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
  public ZendDebuggerBroadcastingServer start(int serverPort, int debugPort) throws ExecutionException {
    ZendDebuggerBroadcastingServer connection;
    synchronized (myLock) {
      for (ZendDebuggerBroadcastingServer c : myServerConnections) {
        if (c.getPort() == serverPort) {
          if (c.getZendDebuggerPort() == debugPort) {
            return c;
          }
          throw new ExecutionException("Zend Debugger settings broadcasting is already launched");
        }
      }
      connection = new ZendDebuggerBroadcastingServer(debugPort);
      // The server is recorded and subscribed before listening starts, so a STOPPED status it
      // reports later removes it from the list.
      myServerConnections.add(connection);
      connection.addListener(this, ApplicationManager.getApplication());
      connection.startListening(serverPort);
    }
    return connection;
  }

  @Override
  public void statusChanged(@NotNull final ZendDebuggerBroadcastingServer connection, final ServerConnectionStatus status) {
    synchronized (myLock) {
      switch (status) {
        // Other statuses leave the list and the subscription unchanged.
        case STOPPED:
          connection.removeListener(this);
          myServerConnections.remove(connection);
      }
    }
  }

  public static ZendDebuggerBroadcastingServerConnectionManager getInstance() {
    return ServiceManager.getService(ZendDebuggerBroadcastingServerConnectionManager.class);
  }
}
