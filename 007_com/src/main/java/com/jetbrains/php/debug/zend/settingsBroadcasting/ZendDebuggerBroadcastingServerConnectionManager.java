/*
 * Tracks the Zend Debugger settings-broadcasting servers that are running, one per listen port, as
 * a service looked up through getInstance. start either reuses a server that matches both ports or
 * creates, records and launches a new one. It also subscribes the manager to that server's status.
 * When a server reports STOPPED, statusChanged unsubscribes and forgets it, so the same port can
 * be started again. myLock guards the list in both methods.
 */
package com.jetbrains.php.debug.zend.settingsBroadcasting;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.jetbrains.php.util.connection.ServerConnectionListener;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerBroadcastingServerConnectionManager implements ServerConnectionListener<ZendDebuggerBroadcastingServer> {
  private ArrayList<ZendDebuggerBroadcastingServer> myServerConnections = new ArrayList<ZendDebuggerBroadcastingServer>();
  private final Object myLock = new Object();

  public static ZendDebuggerBroadcastingServerConnectionManager getInstance() {
    return ServiceManager.getService(ZendDebuggerBroadcastingServerConnectionManager.class);
  }

  @NotNull
  public ZendDebuggerBroadcastingServer start(int listenPort, int zendDebuggerPort)
    throws ExecutionException {
    // A listen port may serve only one debugger port: asking for the same pair returns the running
    // server, while a different debugger port on a taken listen port throws.
    synchronized (myLock) {
      for (ZendDebuggerBroadcastingServer connection : myServerConnections) {
        if (connection.getPort() == listenPort) {
          if (connection.getZendDebuggerPort() == zendDebuggerPort) {
            return connection;
          }
          else {
            throw new ExecutionException("Zend Debugger settings broadcasting is already launched");
          }
        }
      }

      ZendDebuggerBroadcastingServer connection = new ZendDebuggerBroadcastingServer(zendDebuggerPort);
      // The server is put in the list before it starts listening, so a STOPPED report from the
      // listening step finds it there to remove.
      myServerConnections.add(connection);
      connection.addListener(this, ApplicationManager.getApplication());
      connection.startListening(listenPort);
      return connection;
    }
  }

  @Override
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
}
