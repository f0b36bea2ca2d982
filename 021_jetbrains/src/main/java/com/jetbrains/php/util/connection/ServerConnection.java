/*
 * A base TCP server that binds a ServerSocket on a given port and runs an accept loop on a pooled
 * thread. Each accepted socket goes to the subclass's handle on its own pooled thread and is
 * closed when that returns. startListening publishes STARTED and stopListening publishes STOPPED
 * to the listeners in myDispatcher. stopListening nulls and closes the socket, which ends the
 * accept loop, then disposes the instance. The constructor registers each instance with the
 * application disposer.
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
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.util.connection.ServerConnection");

  private final Object myLock = new Object();
  protected final EventDispatcher<ServerConnectionListener> myDispatcher = EventDispatcher.create(ServerConnectionListener.class);
  /**
   * Volatile because the accept loop reads it on a pooled thread while stopListening nulls it from
   * another thread; null means not listening.
   */
  private volatile ServerSocket myServerSocket;

  private ServerConnectionStatus myStatus = ServerConnectionStatus.STOPPED;

  protected ServerConnection() {
    Disposer.register(ApplicationManager.getApplication(), this);
  }

  /**
   * Returns -1 when not listening. After binding to port 0 it returns the port the system actually
   * assigned.
   */
  public final int getPort() {
    final ServerSocket serverSocket = myServerSocket;
    if (serverSocket == null) {
      return -1;
    }
    return serverSocket.getLocalPort();
  }

  public synchronized void startListening(int port) throws ExecutionException {
    LOG.debug("Starting '" + getDescriptiveName() + "' on port " + port);

    try {
      // Every bind failure, not only a busy port, is reported with the same port-busy message.
      myServerSocket = new ServerSocket(port);
    }
    catch (Exception e) {
      throw new ExecutionException(PhpBundle.message("connection.port.is.busy", String.valueOf(port)));
    }

    // The local copy keeps the loop accepting on this socket, while the loop condition watches the
    // field so it stops once stopListening clears it.
    final ServerSocket serverSocket = myServerSocket;

    setStatus(ServerConnectionStatus.STARTED);

    // The accept loop runs off the caller's thread, so startListening returns as soon as the port
    // is bound.
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        try {
          while (myServerSocket != null) {
            try {
              final Socket socket = serverSocket.accept();
              try {
                // Disables Nagle buffering; if that fails the connection is still handled.
                socket.setTcpNoDelay(true);
              }
              catch (IOException e) {
                LOG.warn(e);
              }

              // A separate task per connection keeps a slow handle from blocking further accepts.
              ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                @Override
                public void run() {
                  try {
                    LOG.debug(MessageFormat
                                .format("Incoming connection on port {0} from {1}", String.valueOf(port), socket.getInetAddress().getHostAddress()));
                    handle(socket);

                  }
                  catch (IOException e) {
                    LOG.warn(e);
                  }
                  finally {
                    try {
                      LOG.debug("----socket closed");
                      // The socket is closed however handle ends, so handle must not keep it for
                      // later use.
                      socket.close();
                    }
                    catch (IOException e) {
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
          // A null field means stopListening closed the socket on purpose, so the resulting
          // exception is not logged as an error.
          if (myServerSocket != null) {
            LOG.info("Error while listening on port " + port, e);
          }
        }
        finally {
          LOG.info("Stopped listening on port " + port);
          // Also runs when the loop dies on an error; it is a no-op if stopListening already ran.
          stopListening();
        }
      }
    });
  }

  public synchronized void stopListening() {
    if (myServerSocket == null) return;

    LOG.debug("Stopping '" + getDescriptiveName() + "' on port " + myServerSocket.getLocalPort());
    // STOPPED is announced before the field is cleared, so listeners such as the manager drop this
    // connection first.
    setStatus(ServerConnectionStatus.STOPPED);
    ServerSocket serverSocket = myServerSocket;
    myServerSocket = null;
    try {
      serverSocket.close();
    }
    catch (IOException e) {
      // Ignore
    }
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
  }

  protected abstract void handle(@NotNull Socket socket) throws IOException;

  @NotNull
  public abstract String getDescriptiveName();

  public void addListener(@NotNull ServerConnectionListener listener, @Nullable Disposable parentDisposable) {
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

  private void setStatus(final ServerConnectionStatus status) {
    // Listeners are notified outside the lock, so they never run while myLock is held.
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
      // The lock is reentrant, so the nested getStatus call does not block.
      return getStatus() == ServerConnectionStatus.STARTED;
    }
  }

  public final void log(String s) {
    // The hash code prefix tells apart log lines from different instances.
    LOG.info(hashCode() + "#" + s);
  }

  public final void logEvent(String s) {
    log("---" + s);
  }
}
