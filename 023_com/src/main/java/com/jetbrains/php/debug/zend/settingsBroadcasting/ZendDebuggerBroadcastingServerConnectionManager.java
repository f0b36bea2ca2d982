/*
 * Keeps one broadcasting server per listening port. start reuses a recorded server when both ports
 * match, refuses a second server on the same listening port with a different advertised debugger
 * port, and otherwise creates, records and starts a new one. The manager listens to each server's
 * status and forgets a server once it reports STOPPED, so a later start on that port builds a
 * fresh one. All access to the server list is serialized on one lock.
 */
package com.jetbrains.php.debug.zend.settingsBroadcasting;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.connection.ServerConnectionListener;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Class to avoid having multiple Zend Debugger Broadcasting servers launched, with possibly same ports
 */
public class ZendDebuggerBroadcastingServerConnectionManager implements ServerConnectionListener<ZendDebuggerBroadcastingServer> {

  /**
   * Servers that were started here and have not yet reported STOPPED.
   */
  private final ArrayList<ZendDebuggerBroadcastingServer> myServerConnections = new ArrayList<ZendDebuggerBroadcastingServer>();
  private final Object myLock = new Object();

  @NotNull
  public ZendDebuggerBroadcastingServer start(@NotNull Project project, int webServerDebugPort, int zendDebuggerBroadcastingPort)
    throws ExecutionException {
    synchronized (myLock) {
      for (ZendDebuggerBroadcastingServer zendDebuggerBroadcastingServer : myServerConnections) {
        // The match is by listening port only; the advertised port then decides between reuse and
        // failure.
        if (zendDebuggerBroadcastingServer.getPort() == webServerDebugPort) {
          if (zendDebuggerBroadcastingServer.getZendDebuggerPort() == zendDebuggerBroadcastingPort) {
            return zendDebuggerBroadcastingServer;
          }
          else {
            throw new ExecutionException("Zend Debugger settings broadcasting is already launched");
          }
        }
      }

      final ZendDebuggerBroadcastingServer serverConnection =
        new ZendDebuggerBroadcastingServer(project, zendDebuggerBroadcastingPort);
      myServerConnections.add(serverConnection);
      // The listener is attached before startListening, so status changes the server reports from
      // then on reach statusChanged.
      serverConnection.addListener(this, ApplicationManager.getApplication());
      serverConnection.startListening(webServerDebugPort);

      return serverConnection;
    }
  }


  @Override
  public void statusChanged(@NotNull ZendDebuggerBroadcastingServer debuggerPortBroadcastingServer, ServerConnectionStatus status) {
    synchronized (myLock) {
      switch (status) {
        // Other statuses are ignored; on STOPPED the entry is dropped so its listening port is
        // free for a new start.
        case STOPPED:
          debuggerPortBroadcastingServer.removeListener(this);
          myServerConnections.remove(debuggerPortBroadcastingServer);
          break;
      }
    }
  }

  public static ZendDebuggerBroadcastingServerConnectionManager getInstance() {
    // Returns the shared instance registered with the platform's service container.
    return ServiceManager.getService(ZendDebuggerBroadcastingServerConnectionManager.class);
  }
}
