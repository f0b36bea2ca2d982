/*
 * Opens the debugger connection by connecting as a TCP client to a loopback port and runs the
 * session over that socket through the base server's handle. startListening marks the server
 * STARTED, connects on one pooled thread, and hands the registered socket to a second pooled
 * thread for the session. When that session ends, the socket is stopped and the server disposed,
 * so an instance carries one connection. The id returned by registerSessionHandler is kept for
 * each PhpdbgConnection that createConnection builds, so registration must come first. Remote file
 * paths are used locally as given.
 */
package com.jetbrains.php.debug.phpdbg.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.util.connection.ConnectionHandler;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

public class PhpdbgServer extends PhpDebugServer<PhpdbgConnection> {
    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.phpdbg.connection.PhpdbgServer");
    public static final String DESCRIPTIVE_NAME = "Phpdbg Server";
    public static final String LOCALHOST = "127.0.0.1";

    /**
     * Written by registerSessionHandler and read by createConnection; it stays null if no handler
     * was registered first.
     */
    private String mySessionId;

    @Override
    protected PhpDebugExternalConnectionHandler<PhpdbgConnection> createExternalConnectionHandler(@NotNull final PhpdbgConnection connection) {
        return null;
    }

    @Override
    @NotNull
    public PhpDebugPathExtractor createPathFromUrlExtractor() {
        // Each call returns a new extractor; it holds no state, so instances are interchangeable.
        return new PhpdbgPathExtractor();
    }

    @Override
    public synchronized void startListening(final int port) throws ExecutionException {
        LOG.debug("Starting '" + getDescriptiveName() + "' on port " + port);
        setStatus(ServerConnectionStatus.STARTED);
        // The connect runs on a pooled thread, and reading the session is handed to another pooled
        // thread, so neither blocks the UI thread.
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetSocketAddress addr = new InetSocketAddress(LOCALHOST, port);
                    final Socket socket = new Socket();
                    // No timeout is passed, so this blocks the pooled thread until the connection
                    // is made or an error such as a refused port is thrown.
                    socket.connect(addr);
                    // Disables Nagle's algorithm so small protocol messages are sent without
                    // waiting to be batched.
                    socket.setTcpNoDelay(true);
                    // The socket is registered before handling starts; stopSocketListening
                    // releases it in the finally block below.
                    PhpdbgServer.this.registerSocket(socket);
                    ApplicationManager.getApplication().executeOnPooledThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LOG.debug(MessageFormat.format("Incoming connection on port {0} from {1}", String.valueOf(port), socket
                                                .getInetAddress().getHostAddress()));
                                        handle(socket);
                                    }
                                    catch (IOException e) {
                                        LOG.warn(e);
                                    }
                                    finally {
                                        try {
                                            LOG.debug("----socket closed");
                                            stopSocketListening(socket);
                                            // Disposing the server when its one socket closes ends
                                            // the server with the session, so a new session needs
                                            // a new server.
                                            Disposer.dispose(PhpdbgServer.this);
                                        }
                                        catch (IOException e1) {
                                            // ignore
                                        }
                                    }
                                }
                            });
                }
                catch (final SocketTimeoutException e) {
                    // SocketTimeoutException extends IOException, so both catches act alike:
                    // STOPPED status, disposal, and an error log with the port.
                    closeConnection();
                    LOG.error("Error while listening on port " + port, e);
                }
                catch (final IOException e) {
                    closeConnection();
                    LOG.error("Error while listening on port " + port, e);
                }
            }
        });
    }

    /**
     * Sets STOPPED, then disposes the server; unlike the session-end path, no socket is passed to
     * stopSocketListening here.
     */
    public void closeConnection() {
        LOG.debug("Stopping '" + getDescriptiveName() + "'");
        setStatus(ServerConnectionStatus.STOPPED);
        Disposer.dispose(this);
    }

    @Override
    protected PhpdbgConnection createConnection(@NotNull final InputStream inputStream, @NotNull final OutputStream outputStream) {
        return new PhpdbgConnection(inputStream, outputStream, mySessionId);
    }

    @Override
    @NotNull
    public String getDescriptiveName() {
        return DESCRIPTIVE_NAME;
    }

    @Override
    @NotNull
    public String registerSessionHandler(boolean permanent, @NotNull ConnectionHandler<PhpdbgConnection> handler)
            throws ExecutionException {
        mySessionId = super.registerSessionHandler(permanent, handler);
        return mySessionId;
    }


    /**
     * Uses the remote file path unchanged as the local path.
     */
    private static class PhpdbgPathExtractor implements PhpDebugPathExtractor {
        @Override
        @NotNull
        public String extractPath(@NotNull String remoteFilePath) {
            return remoteFilePath;
        }
    }
}
