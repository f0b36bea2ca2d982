/*
 * Accepts incoming debug connections on a listening server and routes each one by its session id.
 * handle runs once per accepted socket. It caps concurrent work at MAX_CONNECTED_COUNT, then
 * builds and initializes a connection. The connection goes to the handler registered for its
 * session id, or to an external-connection handler when any external listener is registered;
 * otherwise it is detached. Session handlers and external listeners are added and removed under
 * myLock, and removing the last of both stops listening.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.util.connection.ConnectionHandler;
import com.jetbrains.php.util.connection.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDebugServer<C extends PhpDebugConnection> extends ServerConnection implements PhpListeningProjectsProvider {
  /**
   * Session id to handler; written together with myIdPermanentMap, so every key here also has a
   * flag there.
   */
  private final Map<String, ConnectionHandler<C>> myIdHandlerMap = new HashMap<>();
  /**
   * True keeps the handler for later connections with the same id; false removes it after the
   * first one.
   */
  private final Map<String, Boolean> myIdPermanentMap = new HashMap<>();
  private final List<PhpDebugExternalConnectionsAccepter> myConnectionListeners = new ArrayList<>();

  private final Random sessionNumberGenerator = new SecureRandom();
  private final Object myLock = new Object();
  /**
   * Number of handle calls currently past the limit check; changed only under myLock.
   */
  private volatile int myConnected = 0;

  public static final int MAX_CONNECTED_COUNT = 50;

  protected PhpDebugServer() {
  }

  @Override
  protected void handle(@NotNull final Socket socket) throws IOException {
    handle(socket.getInputStream(), socket.getOutputStream());
  }

  protected final void handle(@NotNull final InputStream inputStream,
                              @NotNull final OutputStream outputStream) throws IOException {
    C connection = null;
    synchronized (myLock) {
      // The early return is outside the try, so a rejected call never reaches the decrement in
      // finally; with 50 calls in progress the 51st is logged and returns.
      if (myConnected >= MAX_CONNECTED_COUNT) {
        logEvent("too many connected connections");
        return;
      }
      myConnected++;
    }
    try {
      connection = createConnection(inputStream, outputStream);

      Disposer.register(ApplicationManager.getApplication(), connection);

      connection.init();

      final String sessionId = connection.getSessionId();
      ConnectionHandler<C> connectionHandler = null;

      synchronized (myLock) {
        connectionHandler = myIdHandlerMap.get(sessionId);

        if (connectionHandler != null) {
          final Boolean isPermanent = myIdPermanentMap.get(sessionId);
          // Holds because both maps are written and cleared together.
          assert isPermanent != null;
          if (!isPermanent.booleanValue()) {
            // A one-shot handler is removed under the same lock as the lookup, so two connections
            // with that id cannot both receive it; removal may also stop listening.
            unregisterSessionHandler(sessionId);
          }
        }
      }

      if (connectionHandler != null) {
        connectionHandler.handle(connection);
      }
      else {
        int size;
        synchronized (myLock) {
          // Only the count is read under the lock; the handler is created outside it.
          size = myConnectionListeners.size();
        }
        if (size != 0) {
          createExternalConnectionHandler(connection);
        }
        else {
          connection.startDetach();
        }
      }
      // Runs for every routed or detached connection, before the finally disposes it.
      connection.connect();
    }
    finally {
      synchronized (myLock) {
        myConnected--;
      }
      if (connection != null) {
        // connection is still null only when createConnection threw.
        Disposer.dispose(connection);
      }
    }
  }

  @Override
  @NotNull
  public List<Project> getListeningProjects() {
    List<Project> listeningProjects = new ArrayList<>();

    // Works on a copy, so isStarted is called without holding myLock.
    final List<PhpDebugExternalConnectionsAccepter> listeners = getConnectionListeners();
    for (PhpDebugExternalConnectionsAccepter listener : listeners) {
      if (listener.isStarted()) {
        listeningProjects.add(listener.getProject());
      }
    }

    return listeningProjects;
  }

  @NotNull
  public List<PhpDebugExternalConnectionsAccepter> getConnectionListeners() {
    synchronized (myLock) {
      return new ArrayList<>(myConnectionListeners);
    }
  }

  @NotNull
  public String registerSessionHandler(final boolean permanent, @NotNull final ConnectionHandler<C> handler) throws ExecutionException {
    String sessionId;

    synchronized (myLock) {
      // Draws random ids until one is unused; the check and the put share one lock hold, so no
      // other thread can claim the same id in between.
      do {
        sessionId = String.valueOf(generateSessionId());
      }
      while (myIdHandlerMap.keySet().contains(sessionId));

      registerSessionHandler(sessionId, permanent, handler);
    }

    return sessionId;
  }

  public void registerSessionHandler(@NotNull final String sessionId, final boolean permanent, @NotNull final ConnectionHandler<C> handler)
    throws ExecutionException {
    synchronized (myLock) {
      switch (getStatus()) {
        // STOPPED throws and STARTED registers; any other status returns without registering.
        case STOPPED:
          throw new ExecutionException("Cannot register handler");
        case STARTED:
          if (myIdHandlerMap.keySet().contains(sessionId)) {
            throw new ExecutionException("Handler with the same session id is already registered");
          }
          myIdHandlerMap.put(sessionId, handler);
          myIdPermanentMap.put(sessionId, Boolean.valueOf(permanent));
        default:
          break;
      }
    }
  }

  public void unregisterSessionHandler(@NotNull final String sessionId) {
    synchronized (myLock) {
      myIdPermanentMap.remove(sessionId);
      myIdHandlerMap.remove(sessionId);

      tryStop();
    }
  }

  public void registerExternalConnectionListener(@NotNull final PhpDebugExternalConnectionsAccepter connectionsListener)
    throws ExecutionException {
    synchronized (myLock) {
      switch (getStatus()) {
        case STOPPED:
          throw new ExecutionException("Cannot register handler");
        case STARTED:
          // The list accepts the same listener twice, and each unregister call removes one entry.
          myConnectionListeners.add(connectionsListener);
      }
    }
  }

  public boolean unregisterExternalConnectionListener(@NotNull final PhpDebugExternalConnectionsAccepter connectionsListener) {
    synchronized (myLock) {
      boolean result = myConnectionListeners.remove(connectionsListener);

      tryStop();
      return result;
    }
  }

  private void tryStop() {
    // Both callers hold myLock; listening stops once no session handler and no external listener
    // remain.
    if (myIdHandlerMap.size() == 0 && myConnectionListeners.size() == 0) {
      stopListening();
    }
  }

  protected abstract C createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream);

  protected abstract PhpDebugExternalConnectionHandler<C> createExternalConnectionHandler(@NotNull C connection);

  @NotNull
  public abstract PhpDebugPathExtractor createPathFromUrlExtractor();

  private int generateSessionId() {
    // nextInt(n) yields 0 to n-1, so ids range from 10000 to Integer.MAX_VALUE - 1; a draw of 0
    // gives 10000, so every id has at least five digits.
    return 10000 + sessionNumberGenerator.nextInt(Integer.MAX_VALUE - 10000);
  }
}
