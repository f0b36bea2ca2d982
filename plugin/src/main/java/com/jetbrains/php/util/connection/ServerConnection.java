/*
 * Runs a TCP server on a given port, accepting connections on a pooled thread and passing each
 * accepted socket to the subclass's handle method on its own pooled thread, then closing it
 * through stopSocketListening. startListening binds the socket and reports STARTED. stopListening
 * clears the shared volatile socket field, which ends the accept loop, then reports STOPPED and
 * disposes the object. Status changes go to registered listeners through an event dispatcher, and
 * each instance is made a child disposable of the application when constructed.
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
     * Shared with the accept thread; null means not listening, so getPort then answers -1 and the
     * accept loop exits on its next check.
     */
    private volatile ServerSocket myServerSocket;

    protected ServerConnection() {
        Disposer.register(ApplicationManager.getApplication(), this);
    }

    public final int getPort() {
        // Read once into a local so a concurrent stopListening that nulls the field cannot cause a
        // null dereference between the check and the call.
        final ServerSocket serverSocket = myServerSocket;
        if (serverSocket == null) {
            return -1;
        }
        return serverSocket.getLocalPort();
    }

    public void dispose() {
    }

    public synchronized void startListening(final int port) throws ExecutionException {
        LOG.debug("Starting '" + getDescriptiveName() + "' on port " + port);
        try {
            // With port 0 the OS picks a free port, and getPort reports the real number. Any bind
            // failure becomes an ExecutionException, and the status is left unchanged.
            myServerSocket = new ServerSocket(port);
        }
        catch (final Exception e) {
            throw new ExecutionException(PhpBundle.message("connection.port.is.busy", String.valueOf(port)));
        }
        // Captured so the accept thread keeps working on this socket even after stopListening has
        // cleared the field.
        final ServerSocket serverSocket = myServerSocket;
        setStatus(ServerConnectionStatus.STARTED);

        // Accept connections until stopListening() clears the server socket
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            public void run() {
                try {
                    // Closing the socket in stopListening makes a blocked accept throw, which
                    // lands in the outer catch and ends the loop.
                    while (myServerSocket != null) {
                        try {
                            final Socket socket = serverSocket.accept();
                            try {
                                // A failure to disable Nagle buffering is only logged; the
                                // connection is still handled.
                                socket.setTcpNoDelay(true);
                            }
                            catch (IOException e) {
                                LOG.warn(e);
                            }


                            // Runs on the accept thread before the handler thread starts, so a
                            // subclass sees each socket before handle does.
                            registerSocket(socket);
                            ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                                public void run() {
                                    try {
                                        LOG.debug(MessageFormat.format("Incoming connection on port {0} from {1}", String.valueOf(port), socket.getInetAddress().getHostAddress()));
                                        handle(socket);
                                    } catch (IOException e) {
                                        LOG.warn(e);
                                    } finally {
                                        try {
                                            LOG.debug("----socket closed");
                                            // Reached whether handle returns or throws, so each
                                            // accepted socket is passed to stopSocketListening;
                                            // close errors are dropped.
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
                    // A non-null field means the loop ended by an error rather than by
                    // stopListening, so only that case is logged as a failure.
                    if (myServerSocket != null) {
                        LOG.info("Error while listening on port " + port, e);
                    }
                }
                finally {
                    LOG.info("Stopped listening on port " + port);
                    // If stopListening already ran, its null check returns early here, so STOPPED
                    // is reported once per successful start.
                    stopListening();
                }
            }
        });

    }

    protected void registerSocket(final @NotNull Socket socket) {
    }

    protected void stopSocketListening(final @NotNull Socket socket) throws IOException {
        socket.close();
    }

    public synchronized void stopListening() {
        if (myServerSocket == null) {
            return;
        }
        LOG.debug("Stopping '" + getDescriptiveName() + "' on port "
                + myServerSocket.getLocalPort());
        setStatus(ServerConnectionStatus.STOPPED);
        ServerSocket serverSocket = myServerSocket;
        myServerSocket = null;
        try {
            serverSocket.close();
        }
        catch (IOException ignored) {
        }
        // Disposal follows every real stop; dispose itself does nothing in this class.
        Disposer.dispose(this);
    }


    protected abstract void handle(@NotNull final Socket socket) throws IOException;

    public abstract @NotNull String getDescriptiveName();

    private final Object myLock = new Object();
    protected final EventDispatcher<ServerConnectionListener> myDispatcher = EventDispatcher.create(ServerConnectionListener.class);
    private ServerConnectionStatus myStatus = ServerConnectionStatus.STOPPED;

    public void addListener(final @NotNull ServerConnectionListener listener, final @Nullable Disposable parentDisposable) {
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

    /**
     * The value is stored under the lock, but listeners run outside it, on the thread that changed
     * the status.
     */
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
            // getStatus takes the same lock again, which is allowed because Java monitors are
            // reentrant.
            return getStatus() == ServerConnectionStatus.STARTED;
        }
    }
    public final void log(String s) {
        // The hash code prefix tells apart messages from different instances sharing one logger.
        LOG.info(new StringBuilder().append(hashCode()).append("#").append(s).toString());
    }

    public final void logEvent(String event) {
        log("---" + event);
    }
}
