/*
 * Accepts debugger connections, limits how many run at once, and routes each one to a handler
 * chosen by the session id the connection reports after init(). handle() builds a connection
 * through the subclass factory and initializes it. It then looks up a registered session handler,
 * dropping that handler if it was not permanent. If no handler matches, it creates an
 * external-connection handler when listeners exist, or detaches the connection otherwise.
 * connect() then blocks until the connection ends, and the connection is disposed. The handler
 * maps, the listener list and the connected counter all share myLock, and removing the last
 * handler or listener stops listening.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.util.connection.ConnectionHandler;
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

  /**
   * Session id to handler; always written and removed together with myIdPermanentMap under myLock,
   * which the assert in handle relies on.
   */
  private final Map<String, ConnectionHandler<C>> myIdHandlerMap = new HashMap<String, ConnectionHandler<C>>();
  private final Map<String, Boolean> myIdPermanentMap = new HashMap<String, Boolean>();

  private final List<PhpDebugExternalConnectionsAccepter> myConnectionListeners = new ArrayList<PhpDebugExternalConnectionsAccepter>();

  private final Random sessionNumberGenerator = new SecureRandom();

  private final Object myLock = new Object();
  /**
   * Number of connections currently inside handle(), read and changed only under myLock;
   * MAX_CONNECTED_COUNT is its ceiling.
   */
  private volatile int myConnected = 0;
  public static final int MAX_CONNECTED_COUNT = 50;

  protected PhpDebugServer() {
  }

  @Override
  protected void handle(@NotNull Socket accept) throws IOException {
    handle(accept.getInputStream(), accept.getOutputStream());
  }

  protected final void handle(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) throws IOException {
    C connection = null;

    synchronized (myLock) {
      // With 50 connections active, the 51st returns here before the counter is raised, so the
      // finally block below must not run for it; that is why the check sits outside the try.
      if (myConnected >= MAX_CONNECTED_COUNT) {
        logEvent("too many connected connections");
        return;
      }
      myConnected++;
    }
    try {
      connection = createConnection(inputStream, outputStream);
      // Ties the connection to application lifetime in case handle never reaches its finally; the
      // finally still disposes it explicitly.
      Disposer.register(ApplicationManager.getApplication(), connection);
      connection.init();
      String sessionId = connection.getSessionId();
      ConnectionHandler<C> handler;
      synchronized (myLock) {
        // Lookup and removal of a one-shot handler happen in one locked block, so two connections
        // reporting the same id cannot both claim a non-permanent handler.
        handler = myIdHandlerMap.get(sessionId);
        if (handler != null) {
          Boolean isPermanent = myIdPermanentMap.get(sessionId);
          assert isPermanent != null;
          if (!isPermanent) {
            // May stop listening through tryStop when this was the last handler and no listeners
            // remain; myLock is reentrant, so the nested lock is fine.
            unregisterSessionHandler(sessionId);
          }
        }
      }
      if (handler != null) {
        // The handler is called outside myLock, so it may register or unregister handlers itself.
        handler.handle(connection);
      }
      else {
        int size;
        synchronized (myLock) {
          size = myConnectionListeners.size();
        }
        if (size != 0) {
          // The returned handler is not used here.
          createExternalConnectionHandler(connection);
        }
        else {
          // With no matching session and no external listeners, the connection is told to detach
          // before connect() runs.
          connection.startDetach();
        }
      }

      // Blocks on this thread until the connection's write loop ends.
      connection.connect();
    }
    finally {
      // Runs even when init() or the handler throws, so the slot is always released.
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
      // Returns a copy so callers can iterate without holding myLock.
      @NotNull final List<PhpDebugExternalConnectionsAccepter> connectionsAccepters = new ArrayList<PhpDebugExternalConnectionsAccepter>(myConnectionListeners);
      return connectionsAccepters;
    }
  }

  @NotNull
  public String registerSessionHandler(boolean permanent, @NotNull ConnectionHandler<C> handler) throws ExecutionException {
    @NotNull final String sessionIdStr;
    synchronized (myLock) {
      int sessionId = generateSessionId();
      // Drawing and checking happen under one lock, so no other caller can take the id between the
      // check and the put.
      while (myIdHandlerMap.keySet().contains(String.valueOf(sessionId))) {
        sessionId = generateSessionId();
      }
      sessionIdStr = String.valueOf(sessionId);
      registerSessionHandler(sessionIdStr, permanent, handler);
    }
    return sessionIdStr;
  }

  public void registerSessionHandler(@NotNull String sessionId, boolean permanent, @NotNull ConnectionHandler<C> handler) throws ExecutionException {
    synchronized (myLock) {
      // Only STOPPED and STARTED are matched; any other status registers nothing and throws
      // nothing.
      switch (getStatus()) {
        case STOPPED:
          throw new ExecutionException("Cannot register handler");
        case STARTED:
          if (myIdHandlerMap.keySet().contains(sessionId)) {
            throw new ExecutionException("Handler with the same session id is already registered");
          }
          myIdHandlerMap.put(sessionId, handler);
          myIdPermanentMap.put(sessionId, permanent);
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
        case STOPPED:
          throw new ExecutionException("Cannot register handler");
        case STARTED:
          myConnectionListeners.add(connectionsListener);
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

  /**
   * Callers hold myLock; listening stops only once both the handler map and the listener list are
   * empty.
   */
  private void tryStop() {
    if (myIdHandlerMap.size() == 0 && myConnectionListeners.size() == 0) {
      stopListening();
    }
  }

  protected abstract C createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream);

  protected abstract PhpDebugExternalConnectionHandler<C> createExternalConnectionHandler(@NotNull C connection);

  @NotNull public abstract PhpDebugPathExtractor createPathFromUrlExtractor();

  private int generateSessionId() {
    // nextInt returns 0 to Integer.MAX_VALUE-10001, so ids range from 10000 to Integer.MAX_VALUE-1
    // without overflow.
    return 10000 + sessionNumberGenerator.nextInt(Integer.MAX_VALUE - 10000);
  }
}
