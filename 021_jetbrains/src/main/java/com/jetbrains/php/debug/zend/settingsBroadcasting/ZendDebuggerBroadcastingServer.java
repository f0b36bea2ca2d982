/*
 * Serves each accepted connection a fixed HTTP 200 reply whose body carries the Zend Debugger port
 * and the debug host as ampersand-separated settings. Debug sessions register as external
 * connection listeners while the server is started, and the server stops listening once the last
 * one unregisters. Registration and unregistration share one lock, so the listener count and the
 * stop decision stay consistent.
 */
package com.jetbrains.php.debug.zend.settingsBroadcasting;

import com.intellij.execution.ExecutionException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.zend.ZendDebugUtil;
import com.jetbrains.php.util.connection.ServerConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerBroadcastingServer extends ServerConnection {

  private static final String RESPONSE_HEADER = "HTTP/1.1 200 OK\r\n" +
                                                "Content-Type: text/html\r\n" +
                                                "\r\n";
  public static final String DESCRIPTIVE_NAME = PhpBundle.message("debug.zend.debugger.settings.broadcasting");
  private final int myZendDebuggerPort;
  private final Object myLock = new Object();

  public ZendDebuggerBroadcastingServer(int zendDebuggerPort) {
    myZendDebuggerPort = zendDebuggerPort;
  }

  /**
   * Writes the whole reply on every connection without reading anything the client sent; the
   * string is turned into bytes with the platform default charset.
   */
  protected void handle(@NotNull Socket socket) throws IOException {
    OutputStream outputStream = socket.getOutputStream();
    outputStream.write(createResponse().getBytes());
    outputStream.flush();
  }

  public void registerExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter connectionsListener) throws ExecutionException {

    synchronized (myLock) {
      // Only a STARTED server accepts the listener and only a STOPPED one throws; any other status
      // falls through, so the listener is neither added nor rejected.
      switch (getStatus()) {
        case STARTED:
          myConnectionListeners.add(connectionsListener);
          break;
        case STOPPED:
          throw new ExecutionException("Cannot register handler");
      }
    }
  }

  public void unregisterExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter connectionsListener) {
    synchronized (myLock) {
      myConnectionListeners.remove(connectionsListener);
      // Running the emptiness check and the stop under the same lock means a register call cannot
      // slip in between them.
      tryStop();
    }
  }

  private final List<PhpDebugExternalConnectionsAccepter> myConnectionListeners = new ArrayList<PhpDebugExternalConnectionsAccepter>();

  private void tryStop() {
    if (myConnectionListeners.size() == 0) {
      stopListening();
    }
  }

  /**
   * The body begins with '&'; with debugger port 10137 it reads
   * &debug_port=10137&debug_host=<host>&debug_fastfile=1&use_tunneling=0 followed by a blank line.
   */
  @NotNull
  private String createResponse() {
    StringBuilder responseBuilder = new StringBuilder();
    responseBuilder.append(RESPONSE_HEADER);
    responseBuilder.append('&');
    responseBuilder.append("debug_port");
    responseBuilder.append("=");
    responseBuilder.append(myZendDebuggerPort);
    responseBuilder.append('&');
    responseBuilder.append("debug_host");
    responseBuilder.append("=");
    responseBuilder.append(ZendDebugUtil.getDebugHost());
    responseBuilder.append("&debug_fastfile=1&use_tunneling=0");
    responseBuilder.append("\r\n\r\n");
    return responseBuilder.toString();
  }

  @NotNull
  @Override
  public String getDescriptiveName() {
    return DESCRIPTIVE_NAME;
  }

  public int getZendDebuggerPort() {
    return myZendDebuggerPort;
  }
}
