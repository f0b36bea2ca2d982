/*
 * Keeps at most one started connection per port and reuses it on later requests for that port. It
 * creates a new one through createServer only when none is listening there. The manager listens to
 * each connection it starts and forgets it when it reports STOPPED.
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
      S result = null;

      for (S serverConnection : myServerConnections) {
        // Stopped connections report -1, so they never match. A request for port 0 never matches
        // either, because a bound server reports its real port, and so it always creates a new
        // server.
        if (serverConnection.getPort() == port) {
          result = serverConnection;
          break;
        }
      }

      if (result == null) {
         result = createServer();
        myServerConnections.add(result);
        // Registered before startListening so the STARTED event arrives here. If binding throws,
        // the finally block undoes the listener and list entry.
        result.addListener(this, ApplicationManager.getApplication());
        boolean started = false;
        try {
          result.startListening(port);
          started = true;
        }
        finally {
          if (!started) {
            result.removeListener(this);
            myServerConnections.remove(result);
          }
        }
      }

      return result;
    }
  }

  @NotNull
  protected abstract S createServer();

  @Override
  public void statusChanged(@NotNull S connection, ServerConnectionStatus status) {
    synchronized (myLock) {
      switch (status) {
        case STOPPED:
          // Stopping through stopListening therefore removes the connection from the list
          // automatically.
          connection.removeListener(this);
          myServerConnections.remove(connection);
          break;
      }
    }
  }
}
