package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps at most one running connection per port for this manager. A connection leaves the list
 * when it reports STOPPED.
 */
public abstract class ServerConnectionManager <S extends ServerConnection>
  implements ServerConnectionListener<S> {
  private final ArrayList<S> myServerConnections = new ArrayList<S>();
  private final Object myLock = new Object();

  /**
   * Starts listening on the same port for all connectionManagers of same type. Looks for running <code>ServerConnection</code>
   * on the same <code>port</code>
   *
   * @param port port to listen
   * @return <code>ServerConnection</code> object
   * @throws ExecutionException if a port is busy
   */
  @NotNull
  public S start(final int port) throws ExecutionException {
    synchronized (myLock) {
      for (S s:  myServerConnections) {
        // start(0) always creates a new connection, because running connections report their
        // actually bound port and never 0.
        if (s.getPort() == port) {
          return s;
        }
      }

      final S newServer = createServer();
      myServerConnections.add(newServer);
      // The listener is attached before startListening so that the STARTED event also reaches this
      // manager.
      newServer.addListener(this, ApplicationManager.getApplication());
      newServer.startListening(port);
      return newServer;
    }
  }

  @Override
  public void statusChanged(@NotNull final S connection, final ServerConnectionStatus status) {
    synchronized (myLock) {
      switch (status) {
        case STARTED:
          break;
        case STOPPED:
          // Stopped connections are forgotten, so a later start on the same port binds anew.
          connection.removeListener(this);
          myServerConnections.remove(connection);
          break;
      }
    }
  }

  @NotNull
  protected abstract S createServer();
}
