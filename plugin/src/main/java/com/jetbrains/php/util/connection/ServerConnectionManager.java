/*
 * Keeps a list of running connections and returns an existing one when start asks for a port it
 * already serves; otherwise it creates one through createServer and starts it. It listens to each
 * connection's status and drops the connection from the list when STOPPED arrives.
 */
package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Installs only one ServerConnection per port
 */
abstract public class ServerConnectionManager<S extends ServerConnection> implements ServerConnectionListener<S> {

    /**
     * Guarded by myLock, in start as well as in statusChanged.
     */
    private ArrayList<S> myServerConnections = new ArrayList<S>();
    private final Object myLock = new Object();

    public @NotNull S start(final int serverPort) throws ExecutionException {
        synchronized (myLock) {
            for (S serverConnection : myServerConnections) {
                // getPort gives the bound port, so a request for port 0 never matches and creates
                // a new server each time.
                if (serverConnection.getPort() == serverPort) {
                    return serverConnection;
                }
            }
            S serverConnection = createServer();
            myServerConnections.add(serverConnection);
            // Added before startListening so this manager also gets the STARTED event and, later,
            // the STOPPED event.
            serverConnection.addListener(this, ApplicationManager.getApplication());
            // If binding fails the connection and its listener are removed again, as no STOPPED
            // event comes for it.
            boolean started = false;
            try {
                serverConnection.startListening(serverPort);
                started = true;
            }
            finally {
                // On a bind failure the ExecutionException still propagates after this cleanup.
                if (!started) {
                    serverConnection.removeListener(this);
                    myServerConnections.remove(serverConnection);
                }
            }
            return serverConnection;
        }
    }

    /**
     * Called on whichever thread stops the connection; other statuses are ignored.
     */
    public void statusChanged(@NotNull final S connection, ServerConnectionStatus status) {
        synchronized (myLock) {
            switch (status) {
                case STOPPED:
                    connection.removeListener(this);
                    myServerConnections.remove(connection);
                    break;
            }
        }
    }

    protected abstract @NotNull S createServer();

}
