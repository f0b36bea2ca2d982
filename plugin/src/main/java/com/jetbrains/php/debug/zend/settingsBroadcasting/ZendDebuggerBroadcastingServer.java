/*
 * Answers each incoming connection with a small HTTP response that carries the Zend Debugger port
 * and host. The handler reads one chunk of the request and checks whether its Referer header
 * mentions ZendServer. It then writes either a JavaScript object literal or an ampersand-separated
 * parameter string. Listeners registered while the server is started keep it running, and removing
 * the last one stops listening. When the server stops, it also closes the most recently registered
 * socket once that socket's output has been shut down.
 */
package com.jetbrains.php.debug.zend.settingsBroadcasting;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.zend.ZendDebugUtil;
import com.jetbrains.php.util.connection.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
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
  private static final String REFERENCE_PREFIX = "Referer: ";
  private static final String ZEND_SERVER = "ZendServer";
  /**
   * The most recent socket given to registerSocket; stopListening reads and clears it.
   */
  private volatile Socket mySocket;
  private final int myZendDebuggerPort;

  /**
   * Guards myConnectionListeners so that register and unregister do not interleave.
   */
  private final Object myLock = new Object();

  public ZendDebuggerBroadcastingServer(int port) {
    myZendDebuggerPort = port;
  }

  @Override
  protected void registerSocket(@NotNull final Socket socket) {
    mySocket = socket;
  }

  @Override
  protected void stopSocketListening(@NotNull Socket socket) throws IOException {
    socket.shutdownOutput();
  }

  @Override
  public synchronized void stopListening() {
    // Only a socket whose output stopSocketListening has already shut down is closed here; the
    // field is cleared first so the same socket is not closed twice.
    if (mySocket != null && mySocket.isOutputShutdown()) {
      final Socket socket = mySocket;
      mySocket = null;
      try {
        socket.close();
      }
      catch (IOException ignored) {
      }
    }
    super.stopListening();
  }

  @Override
  protected void handle(@NotNull Socket socket) throws IOException {
    final String request = readSettingsRequest(socket);
    final OutputStream outputStream = socket.getOutputStream();
    outputStream.write(createResponse(request).getBytes());
    outputStream.flush();
  }

  private static String readSettingsRequest(@NotNull Socket socket) throws IOException {
    final InputStream input = socket.getInputStream();
    // Only the first read, at most 512 bytes, is examined, so a Referer header that arrives later
    // leads to the non-ZendServer reply.
    final byte[] buffer = new byte[512];
    int read = input.read(buffer);
    return read > 0 ? new String(buffer) : "";
  }

  public void registerExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter connectionsListener) throws ExecutionException {
    synchronized (myLock) {
      // Registration succeeds only while STARTED; STOPPED throws, and any other status returns
      // without adding the listener.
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
      // Removing the last listener stops the server through tryStop.
      tryStop();
    }
  }

  private final List<PhpDebugExternalConnectionsAccepter> myConnectionListeners = new ArrayList<PhpDebugExternalConnectionsAccepter>();

  private void tryStop() {
    if (myConnectionListeners.size() == 0) {
      stopListening();
    }
  }

  @NotNull
  private String createResponse(@NotNull String request) {
    final StringBuilder responseBuilder = new StringBuilder();
    responseBuilder.append(RESPONSE_HEADER);
    // For a debugger port of 10000, this branch writes
    // {'debug_port':10000,'use_ssl':0,'debug_host':'…','debug_fastfile':1,'use_tunneling':0},
    // while the other writes &debug_port=10000&debug_host=…&debug_fastfile=1&use_tunneling=0.
    if (isZRayRequest(request)) {
      responseBuilder.append("var zendStudioSettings = {'");
      responseBuilder.append("debug_port");
      responseBuilder.append("':");
      responseBuilder.append(myZendDebuggerPort);
      responseBuilder.append(",'use_ssl':0,'");
      responseBuilder.append("debug_host");
      responseBuilder.append("':'");
      responseBuilder.append(ZendDebugUtil.getDebugHost());
      responseBuilder.append("','debug_fastfile':1,'use_tunneling':0}\n");
      responseBuilder.append("\n");
    }
    else {
      responseBuilder.append('&');
      responseBuilder.append("debug_port");
      responseBuilder.append("=");
      responseBuilder.append(myZendDebuggerPort);
      responseBuilder.append('&');
      responseBuilder.append("debug_host");
      responseBuilder.append("=");
      responseBuilder.append(ZendDebugUtil.getDebugHost());
      responseBuilder.append("&");
      responseBuilder.append("debug_fastfile");
      responseBuilder.append("=1&use_tunneling=0");
      responseBuilder.append("\r\n\r\n");
    }
    return responseBuilder.toString();
  }

  private static boolean isZRayRequest(@NotNull String request) {
    final int start = request.indexOf(REFERENCE_PREFIX);
    if (start == -1) {
      return false;
    }
    // Everything after the first "Referer: " is searched, so ZendServer in any later header also
    // makes this true.
    final String reference = request.substring(start + REFERENCE_PREFIX.length());
    return StringUtil.contains(reference, ZEND_SERVER);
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
