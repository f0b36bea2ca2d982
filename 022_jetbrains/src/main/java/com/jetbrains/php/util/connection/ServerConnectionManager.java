/*
 * Keeps at most one listening connection per requested port. start returns an existing connection
 * whose bound port equals the request; otherwise it creates one through createServer, subscribes
 * to it and starts it. Once a connection reports STOPPED it is dropped from the list, so its port
 * can be started again. myLock guards the list.
 */
package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public abstract class ServerConnectionManager<S extends ServerConnection> implements ServerConnectionListener<S> {
  private ArrayList<S> myServerConnections = new ArrayList<S>();
  private final Object myLock = new Object();

  @NotNull
  public S start(final int port) throws ExecutionException {
    synchronized (myLock) {
      for (S serverConnection : myServerConnections) {
        // Stopped connections report -1; a request for port 0 never matches, since a bound socket
        // reports its real port, so it always creates a new connection.
        final int port2 = serverConnection.getPort();
        if (port2 == port) {
          return serverConnection;
        }
      }

      final S newConnection = createServer();
      // Added before startListening; if binding throws, the connection and its listener are removed
      // again, so it never matches a later lookup.
      myServerConnections.add(newConnection);

      // The subscription is bound to the application, so it is removed at shutdown if not earlier.
      newConnection.addListener(this, ApplicationManager.getApplication());
      // A flag instead of a catch lets ExecutionException and runtime errors reach the caller
      // unchanged while still undoing the registration.
      boolean started = false;
      try {
        newConnection.startListening(port);
        started = true;
      }
      finally {
        if (!started) {
          newConnection.removeListener(this);
          myServerConnections.remove(newConnection);
        }
      }
      return newConnection;
    }
  }

  public void statusChanged(@NotNull S connection, final ServerConnectionStatus status) {
    synchronized (myLock) {
      // Only STOPPED changes the list; every other status is ignored.
      switch (status) {
        case STOPPED: {
          connection.removeListener(this);
          myServerConnections.remove(connection);
          break;
        }
      }
    }
  }

  @NotNull
  protected abstract S createServer();
}
