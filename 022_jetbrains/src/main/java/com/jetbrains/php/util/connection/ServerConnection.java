/*
 * Runs a TCP listener that accepts connections on a pooled thread and hands each accepted socket
 * to the subclass's handle method on a pooled thread of its own, then closes the socket through
 * stopSocketListening. startListening binds the port, sets the status to STARTED and starts the
 * accept loop. stopListening sets the status to STOPPED, clears the shared server-socket field,
 * closes the socket and disposes this object. The accept loop runs while that field is non-null,
 * and it calls stopListening itself when it ends. Each status change is stored under a lock and
 * then sent to the registered listeners.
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
  private final static Logger LOG = Logger.getInstance("com.jetbrains.php.util.connection.ServerConnection");

  /**
   * Written by start and stop but read without a lock by getPort and the accept loop, hence
   * volatile; null means not listening.
   */
  private volatile ServerSocket myServerSocket;

  protected ServerConnection() {
    // Ties this object to the application's lifetime, so it is disposed at shutdown at the latest;
    // stopListening disposes it earlier.
    Disposer.register(ApplicationManager.getApplication(), this);
  }

  public final int getPort() {
    // Read once into a local so a concurrent stopListening cannot null the field between the check
    // and getLocalPort.
    final ServerSocket serverSocket = myServerSocket;
    if (serverSocket == null) {
      return -1;
    }
    return serverSocket.getLocalPort();
  }

  public synchronized void startListening(final int port) throws ExecutionException {
    LOG.debug("Starting '" + getDescriptiveName() + "' on port " + port);
    try {
      // Passing port 0 lets the system pick a free port, which getPort then reports.
      myServerSocket = new ServerSocket(port);
    }
    catch (Exception e) {
      // Any bind failure, whatever its cause, is reported with the busy-port message.
      throw new ExecutionException(PhpBundle.message("connection.port.is.busy", String.valueOf(port)));
    }

    // The loop accepts on this captured socket but re-checks the field, so stopListening ends it:
    // closing the socket makes accept throw.
    final ServerSocket serverSocket = myServerSocket;
    setStatus(ServerConnectionStatus.STARTED);


    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        try {
          while (myServerSocket != null) {
            try {
              final Socket socket = serverSocket.accept();
              // Disables Nagle's algorithm so small writes are sent at once.
              socket.setTcpNoDelay(true);

              registerSocket(socket);

              // Each connection gets its own pooled thread, so a slow handler does not hold up
              // further accepts.
              ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                public void run() {
                  try {
                    LOG.debug(MessageFormat.format("Incoming connection on port {0} from {1}", String.valueOf(port), socket.getInetAddress().getHostAddress()));
                    handle(socket);
                  }
                  catch (IOException e) {
                    LOG.warn(e);
                  }
                  finally {
                    try {
                      LOG.debug("----socket closed");
                      // Runs after handle even if it throws; subclasses decide how the socket is
                      // released.
                      stopSocketListening(socket);
                    }
                    catch (IOException ignored) {
                    }
                  }
                }
              });
            }
            catch (SocketTimeoutException ignored) {
            }
          }
        }
        catch (IOException e) {
          // After stopListening the field is already null, so the expected accept failure from
          // closing is not logged.
          if (myServerSocket != null) {
            LOG.info("Error while listening on port " + port, e);
          }
        }
        finally {
          LOG.info("Stopped listening on port " + port);
          // Makes the status reach STOPPED when the loop dies from an error; if stopListening
          // already ran, it returns early on the null field.
          stopListening();
        }
      }
    });
  }

  protected void registerSocket(@NotNull Socket socket) {
  }

  protected void stopSocketListening(@NotNull Socket socket) throws IOException {
    socket.close();
  }

  /**
   * A second call is a no-op because the field is already null; synchronized with startListening
   * so binding and stopping do not interleave.
   */
  public synchronized void stopListening() {
    if (myServerSocket == null) {
      return;
    }
    LOG.debug("Stopping '" + getDescriptiveName() + "' on port " + myServerSocket.getLocalPort());

    // Listeners hear STOPPED before the socket is closed and this object is disposed.
    setStatus(ServerConnectionStatus.STOPPED);

    final ServerSocket serverSocket = myServerSocket;
    myServerSocket = null;

    try {
      serverSocket.close();
    }
    catch (IOException e) {
    }

    Disposer.dispose(this);
  }

  public void dispose() {
  }

  protected abstract void handle(@NotNull Socket socket) throws IOException;

  @NotNull
  public abstract String getDescriptiveName();

  /**
   * With a parent disposable, the listener is removed when that parent is disposed.
   */
  public void addListener(@NotNull ServerConnectionListener listener, @Nullable final Disposable parentDisposable) {
    if (parentDisposable != null) {
      myDispatcher.addListener(listener, parentDisposable);
    }
    else {
      myDispatcher.addListener(listener);
    }
  }

  public void removeListener(@NotNull ServerConnectionListener listener) {
    myDispatcher.removeListener(listener);
  }


  private final Object myLock = new Object();
  protected final EventDispatcher<ServerConnectionListener> myDispatcher =
    EventDispatcher.create(ServerConnectionListener.class);

  private ServerConnectionStatus myStatus = ServerConnectionStatus.STOPPED;

  protected void setStatus(final ServerConnectionStatus status) {
    synchronized (myLock) {
      myStatus = status;
    }
    // The lock covers only the assignment; listeners run afterwards on the caller's thread.
    myDispatcher.getMulticaster().statusChanged(this, status);
  }

  public ServerConnectionStatus getStatus() {
    synchronized (myLock) {
      return myStatus;
    }
  }

  public boolean isStarted() {
    synchronized (myLock) {
      // The nested getStatus re-enters the same monitor, which Java allows.
      return getStatus() == ServerConnectionStatus.STARTED;
    }
  }

  public final void log(String text) {
    // The hashCode prefix tells apart log lines from different instances.
    LOG.info(hashCode() + "#" + text);
  }

  public final void logEvent(String text) {
    log("---" + text);
  }

}
