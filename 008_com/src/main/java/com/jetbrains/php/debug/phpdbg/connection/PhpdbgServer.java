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
  private String mySessionId;

  @Override
  protected PhpDebugExternalConnectionHandler<PhpdbgConnection> createExternalConnectionHandler(@NotNull PhpdbgConnection connection) {
    return null;
  }

  @Override
  public synchronized void startListening(final int port) throws ExecutionException {
    LOG.debug("Starting '" + getDescriptiveName() + "' on port " + port);
    setStatus(ServerConnectionStatus.STARTED);
    ApplicationManager.getApplication().executeOnPooledThread(
      new Runnable() {
        @Override
        public void run() {
          try {
            InetSocketAddress addr = new InetSocketAddress(LOCALHOST, port);
            final Socket socket = new Socket();
            socket.connect(addr);
            // Disables Nagle's algorithm so that small command packets are sent without waiting to
            // be coalesced.
            socket.setTcpNoDelay(true);
            registerSocket(socket);
            ApplicationManager.getApplication().executeOnPooledThread(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    LOG.debug(MessageFormat.format("Incoming connection on port {0} from {1}", "" + port, socket.getInetAddress().
                      getHostAddress()
                    ));
                    // handle blocks for the whole session on this second pooled thread. Whether it
                    // returns or throws IOException, the finally block stops the socket and
                    // disposes the server, so each server serves one connection.
                    handle(socket);
                  }
                  catch (IOException e) {
                    LOG.warn(e);
                  }
                  finally {
                    try {
                      LOG.debug("----socket closed");
                      stopSocketListening(socket);
                      Disposer.dispose(PhpdbgServer.this);
                    }
                    catch (IOException e) {
                      int i = 1;
                    }
                  }
                }
              }
            );
          }
          catch (SocketTimeoutException e) {
            // A failed connect, for example when nothing listens on the port, disposes the server
            // through closeConnection and logs the error.
            closeConnection();
            LOG.error("Error while listening on port " + port, e);
          }
          catch (IOException e) {
            closeConnection();
            LOG.error("Error while listening on port " + port, e);
          }
        }
      }
    );
  }

  /**
   * Runs on the connect thread after a failure and can also be called directly; the status is set
   * to STOPPED before the server is disposed.
   */
  public void closeConnection() {
    LOG.debug("Stopping '" + getDescriptiveName() + "'");
    setStatus(ServerConnectionStatus.STOPPED);
    Disposer.dispose(this);
  }

  @Override
  protected PhpdbgConnection createConnection(@NotNull InputStream inputStream, @NotNull OutputStream outputStream) {
    // Passes the id stored by the most recent registerSessionHandler call; it is null if no
    // handler was registered before the connection is created.
    return new PhpdbgConnection(inputStream, outputStream, mySessionId);
  }

  @NotNull
  @Override
  public String getDescriptiveName() {
    return DESCRIPTIVE_NAME;
  }

  @NotNull
  @Override
  public String registerSessionHandler(boolean permanent, @NotNull ConnectionHandler handler) throws ExecutionException {
    // Stores the id issued by the base class so that createConnection can pass it to each
    // PhpdbgConnection.
    mySessionId = super.registerSessionHandler(permanent, handler);
    return mySessionId;
  }
}
