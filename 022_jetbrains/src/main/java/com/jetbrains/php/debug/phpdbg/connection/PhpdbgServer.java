/*
 * Connects the IDE as a TCP client to a debugger endpoint on the loopback address and runs one
 * debug session over that socket through the base server's handle. startListening sets the status
 * to STARTED, queues the connect with invokeLater, and on success passes the socket to handle on a
 * pooled thread. When handling ends, the socket is stopped and the server disposed, so each
 * instance serves one connection. registerSessionHandler keeps the session id that
 * createConnection gives to each PhpdbgConnection, so registration must come before the
 * connection.
 */
package com.jetbrains.php.debug.phpdbg.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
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
     * Null until registerSessionHandler runs; a connection created earlier would get a null
     * session id.
     */
    private String mySessionId;

    @Override
    protected PhpDebugExternalConnectionHandler<PhpdbgConnection> createExternalConnectionHandler(@NotNull PhpdbgConnection connection) {
        return null;
    }

    @Override
    public synchronized void startListening(final int port) throws ExecutionException {
        LOG.debug("Starting '" + getDescriptiveName() + "' on port " + port);
        // STARTED is set before any socket exists; if the queued connect later fails,
        // closeConnection switches it to STOPPED.
        setStatus(ServerConnectionStatus.STARTED);

        // invokeLater runs the block later on the application's event dispatch thread, so
        // startListening returns before the connect is tried.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                try{
                    InetSocketAddress addr = new InetSocketAddress(LOCALHOST, port);
                    final Socket socket = new Socket();
                    socket.connect(addr);
                    socket.setTcpNoDelay(true);
                    registerSocket(socket);

                    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LOG.debug(MessageFormat.format("Incoming connection on port {0} from {1}", String.valueOf(port), socket.getInetAddress().getHostAddress()));
                                // handle blocks this pooled thread for the whole session; the
                                // finally block runs whether it returns or throws.
                                handle(socket);
                            } catch (IOException e) {
                                LOG.warn(e);
                            } finally {
                                try {
                                    LOG.debug("----socket closed");
                                    stopSocketListening(socket);
                                    // Disposing the server here ties its lifetime to this single
                                    // socket.
                                    Disposer.dispose(PhpdbgServer.this);
                                } catch (IOException ignore) {
                                }
                            }
                        }
                    });
                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException is a subclass of IOException, so both catches act
                    // alike: STOPPED status, disposal, and an error log with the port.
                    closeConnection();
                    LOG.error("Error while listening on port " + port, e);
                } catch (IOException e) {
                    closeConnection();
                    LOG.error("Error while listening on port " + port, e);
                }
            }
        });
    }

    public void closeConnection() {
        LOG.debug("Stopping '" + getDescriptiveName() + "'");
        setStatus(ServerConnectionStatus.STOPPED);
        Disposer.dispose(this);
    }

    @Override
    protected PhpdbgConnection createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
        return new PhpdbgConnection(inputStream, outputStream, mySessionId);
    }

    @NotNull
    @Override
    public String getDescriptiveName() {
        return DESCRIPTIVE_NAME;
    }

    @NotNull
    @Override
    public String registerSessionHandler(boolean permanent, @NotNull ConnectionHandler<PhpdbgConnection> handler) throws ExecutionException {
        mySessionId = super.registerSessionHandler(permanent, handler);

        return mySessionId;
    }
}
