/*
 * Listens for debugger connections, caps how many are processed at once, and routes each one by
 * the session id it reports. Callers register handlers under random or given session ids, either
 * one-shot or permanent; a one-shot handler is removed on its first matching connection.
 * Connections with no handler go to an external handler created by the subclass when any external
 * listener is registered, and are detached otherwise. Whenever the last handler and the last
 * listener are removed, the server stops listening.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.util.connection.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDebugServer<C extends PhpDebugConnection> extends ServerConnection {

  private final Map<String, PhpDebugConnectionHandler<C>> myIdHandlerMap = new HashMap<String, PhpDebugConnectionHandler<C>>();
  /**
   * Kept in step with myIdHandlerMap: both are written and removed together under myLock.
   */
  private final Map<String, Boolean> myIdPermanentMap = new HashMap<String, Boolean>();
  private final List<PhpDebugExternalConnectionsAccepter> myConnectionListeners = new ArrayList<PhpDebugExternalConnectionsAccepter>();
  private final Random sessionNumberGenerator = new SecureRandom();
  private final Object myLock = new Object();
  /**
   * Number of connections currently inside handle, checked against MAX_CONNECTED_COUNT.
   */
  private volatile int myConnected = 0;

  public final static int MAX_CONNECTED_COUNT = 50;

  protected PhpDebugServer() {
  }

  @Override
  protected void handle(@NotNull Socket socket) throws IOException {
    handle(socket.getInputStream(), socket.getOutputStream());
  }

  protected final void handle(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) throws IOException {
    C connection = null;
    synchronized (myLock) {
      // At the limit the connection is refused before any connection object is created.
      if (myConnected >= MAX_CONNECTED_COUNT) {
        logEvent("too many connected connections");
        return;
      }
      myConnected++;
    }
    try {
      connection = createConnection(inputStream, outputStream);
      // Registered with the application disposer and also disposed explicitly in the finally block
      // below.
      Disposer.register(ApplicationManager.getApplication(), connection);
      connection.init();
      final String sessionId = connection.getSessionId();
      PhpDebugConnectionHandler<C> debugHandler;
      synchronized (myLock) {
        debugHandler = myIdHandlerMap.get(sessionId);
        if (debugHandler != null) {
          Boolean isPermanent = myIdPermanentMap.get(sessionId);
          assert isPermanent != null;
          // A one-shot handler is unregistered before it handles the connection; this can stop
          // listening if nothing else is registered.
          if (!isPermanent) {
            unregisterSessionHandler(sessionId);
          }
        }
      }

      if (debugHandler != null) {
        debugHandler.handle(connection);
      }
      else {
        // there is no simple session accepter for this connection, trying external connection handlers
        int listenerCount;
        synchronized (myLock) {
          listenerCount = myConnectionListeners.size();
        }
        // With no external listener, an unclaimed connection is detached.
        if (listenerCount != 0) {
          createExternalConnectionHandler(connection);
        }
        else {
          connection.startDetach();
        }
      }
      // Runs for all three routing outcomes.
      connection.connect();
    }
    finally {
      // Runs even when creation, init or handling throws; connection is still null if
      // createConnection threw.
      synchronized (myLock) {
        myConnected--;
      }
      if (connection != null) {
        Disposer.dispose(connection);
      }
    }
  }

  @NotNull
  public List<PhpDebugExternalConnectionsAccepter> getConnectionListeners() {
    synchronized (myLock) {
      return new ArrayList<PhpDebugExternalConnectionsAccepter>(myConnectionListeners);
    }
  }

  protected abstract C createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream);

  protected abstract PhpDebugExternalConnectionHandler<C> createExternalConnectionHandler(@NotNull C connection);

  private int generateSessionId() {
    // Yields ids from 10000 to 19999 inclusive.
    return 10000 + sessionNumberGenerator.nextInt(10000);
  }

  @NotNull
  public String registerSessionHandler(boolean permanent, @NotNull PhpDebugConnectionHandler<C> debugHandler) throws ExecutionException {
    synchronized (myLock) {
      int id = generateSessionId();
      // Retries until the id is unused; this ends only if some of the 10000 ids are free.
      while (myIdHandlerMap.keySet().contains(String.valueOf(id))) {
        id = generateSessionId();
      }
      final String sessionId = String.valueOf(id);
      registerSessionHandler(sessionId, permanent, debugHandler);
      return sessionId;
    }
  }

  public void registerSessionHandler(@NotNull String sessionId, boolean permanent, @NotNull PhpDebugConnectionHandler<C> debugHandler) throws ExecutionException {
    synchronized (myLock) {
      // Registers only when STARTED; a duplicate id or STOPPED throws, and any other status
      // returns without registering.
      switch (getStatus()) {
        case STARTED:
          if (myIdHandlerMap.keySet().contains(sessionId)) {
            throw new ExecutionException("Handler with the same session id is already registered");
          }
          myIdHandlerMap.put(sessionId, debugHandler);
          myIdPermanentMap.put(sessionId, permanent);
          break;
        case STOPPED:
          throw new ExecutionException("Cannot register handler");
        default:
          break;
      }
    }
  }

  public void unregisterSessionHandler(@NotNull String sessionId) {
    synchronized (myLock) {
      myIdPermanentMap.remove(sessionId);
      myIdHandlerMap.remove(sessionId);
      tryStop();
    }
  }

  public void registerExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter connectionsListener) throws ExecutionException {
    synchronized (myLock) {
      switch (getStatus()) {
        case STARTED:
          myConnectionListeners.add(connectionsListener);
          break;
        case STOPPED:
          throw new ExecutionException("Cannot register handler");
        default:
          break;
      }
    }
  }

  public boolean unregisterExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter connectionsListener) {
    synchronized (myLock) {
      boolean result = myConnectionListeners.remove(connectionsListener);
      tryStop();
      return result;
    }
  }

  private void tryStop() {
    // Called with myLock held; stops listening once no session handler and no external listener
    // remain.
    if (myIdHandlerMap.size() == 0 && myConnectionListeners.size() == 0) {
      stopListening();
    }
  }

}
