/*
 * Runs a TCP listener whose accept loop is on a pooled thread and hands each accepted socket to
 * the subclass's handle method on its own pooled thread, then passes the socket to
 * stopSocketListening. startListening binds the server socket and reports STARTED. stopListening
 * is called directly or when the accept loop ends; it clears the shared volatile socket field,
 * closes the socket, reports STOPPED and disposes this object. Status is stored under a private
 * lock and broadcast to registered ServerConnectionListener instances. The constructor registers
 * the instance as a child of the application, so disposing the application disposes it too.
 */
package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.EventDispatcher;
import com.jetbrains.php.PhpBundle;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ServerConnection implements Disposable {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.util.connection.ServerConnection");
  /**
   * Null whenever the connection is not listening. It is volatile so the accept loop and getPort
   * see a stop made on another thread without taking the monitor.
   */
  private volatile ServerSocket myServerSocket;

  protected ServerConnection() {
    Disposer.register(ApplicationManager.getApplication(), this);
  }

  public final int getPort() {
    // The field is read once into a local so that a concurrent stopListening cannot null it
    // between the check and getLocalPort. The result is -1 when the connection is not listening.
    final ServerSocket serverSocket = myServerSocket;
    return serverSocket == null ? -1 : serverSocket.getLocalPort();
  }

  public synchronized void startListening(final int port) throws ExecutionException {
    LOG.debug("Starting '" + getDescriptiveName() + "' on port " + port);
    try {
      // With port 0 the system picks a free port, and getPort then reports that port.
      myServerSocket = new ServerSocket(port);
    }
    catch (Exception e) {
      // Any exception while binding is reported with the same port-busy message.
      throw new ExecutionException(PhpBundle.message("connection.port.is.busy", String.valueOf(port)));
    }

    final ServerSocket serverSocket = myServerSocket;
    setStatus(ServerConnectionStatus.STARTED);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        while (myServerSocket != null) {
          try {
            // Blocks until a client connects. When stopListening closes this socket, accept throws
            // an IOException that leaves the loop through the outer catch.
            final Socket socket = serverSocket.accept();
            socket.setTcpNoDelay(true);
            // The subclass hook runs on the accept thread, so it sees each socket before handle
            // runs on the worker.
            registerSocket(socket);

            // Each client gets its own pooled thread, so a long handle call does not hold up
            // further accepts.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
              try {
                LOG.debug(MessageFormat.format("Incoming connection on port {0} from {1}", String.valueOf(port), socket.getInetAddress().getHostAddress()));
                handle(socket);
              }
              catch (IOException ex) {
                LOG.warn(ex);
              }
              finally {
                try {
                  LOG.debug("----socket closed");
                  // This runs whether handle returns or throws, so every accepted socket reaches
                  // stopSocketListening. Errors from closing are ignored.
                  stopSocketListening(socket);
                }
                catch (IOException ignored) {
                }
              }
            });
          }
          catch (SocketTimeoutException ignored) {
          }
        }
      }
      catch (IOException ex) {
        // A null field means the exception came from a deliberate stop closing the socket, so that
        // case is not logged.
        if (myServerSocket != null) {
          LOG.info("Error while listening on port " + port, ex);
        }
      }
      finally {
        LOG.info("Stopped listening on port " + port);
        // After an unexpected loop failure, this call still sets STOPPED and disposes the
        // connection. After a deliberate stop it returns at once because the field is already
        // null.
        stopListening();
      }
    });
  }

  protected void registerSocket(@NotNull final Socket socket) {
  }

  protected void stopSocketListening(@NotNull final Socket socket) throws IOException {
    socket.close();
  }

  public synchronized void stopListening() {
    if (myServerSocket == null) {
      return;
    }
    LOG.debug("Stopping '" + getDescriptiveName() + "' on port " + myServerSocket.getLocalPort());
    setStatus(ServerConnectionStatus.STOPPED);

    // The field is cleared before the socket is closed, so the accept loop treats the resulting
    // exception as a normal stop and skips logging.
    final ServerSocket stopSocket = myServerSocket;
    myServerSocket = null;
    try {
      stopSocket.close();
    }
    catch (IOException ignored) {
    }

    // Calls dispose on this connection through the Disposer, taking it out from under the
    // application parent it was registered with.
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
  }

  protected abstract void handle(@NotNull Socket socket) throws IOException;

  @NotNull
  public abstract String getDescriptiveName();

  /**
   * myLock guards only myStatus. Listener dispatch in setStatus happens after the lock is
   * released.
   */
  private final Object myLock = new Object();
  protected final EventDispatcher<ServerConnectionListener> myDispatcher = EventDispatcher.create(ServerConnectionListener.class);
  private ServerConnectionStatus myStatus = ServerConnectionStatus.STOPPED;

  /**
   * A listener added with a parent disposable is removed automatically when that parent is
   * disposed.
   */
  public void addListener(@NotNull final ServerConnectionListener listener, @Nullable final Disposable parentDisposable) {
    if (parentDisposable != null) {
      myDispatcher.addListener(listener, parentDisposable);
    }
    else {
      myDispatcher.addListener(listener);
    }
  }

  public void removeListener(@NotNull final ServerConnectionListener listener) {
    myDispatcher.removeListener(listener);
  }

  protected void setStatus(final ServerConnectionStatus status) {
    synchronized (myLock) {
      myStatus = status;
    }
    myDispatcher.getMulticaster().statusChanged(this, status);
  }

  public ServerConnectionStatus getStatus() {
    synchronized (myLock) {
      return myStatus;
    }
  }

  public boolean isStarted() {
    synchronized (myLock) {
      // The nested lock on the same object works because Java monitors are reentrant.
      return getStatus() == ServerConnectionStatus.STARTED;
    }
  }

  public final void log(String message) {
    // The identity hash prefix lets log lines from several connections be told apart.
    LOG.info(this.hashCode() + "#" + message);
  }

  public final void logEvent(String s) {
    log("---" + s);
  }
}
