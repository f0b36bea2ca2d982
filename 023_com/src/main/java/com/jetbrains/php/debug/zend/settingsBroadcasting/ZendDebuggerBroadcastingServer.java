/*
 * Serves Zend Debugger settings to clients that connect to the listening port. For each accepted
 * socket it reads one request chunk and checks its Referer header to see whether the caller is
 * Zend Server (Z-Ray). It then writes back an HTTP 200 response with the debugger port and the
 * project's configured debugger host, either as a JavaScript object or as an ampersand-separated
 * query string. External-connection listeners can only be registered while the status is STARTED,
 * and unregistering the last one stops listening.
 */
package com.jetbrains.php.debug.zend.settingsBroadcasting;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.util.connection.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Broadcasting Zend Debug settings
 */
public class ZendDebuggerBroadcastingServer extends ServerConnection {
  private static final String RESPONSE_HEADER = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n";
  public static final String DESCRIPTIVE_NAME = PhpBundle.message("debug.zend.debugger.settings.broadcasting");
  private static final String REFERENCE_PREFIX = "Referer: ";
  private static final String ZEND_SERVER = "ZendServer";
  /**
   * Last socket passed to registerSocket; volatile so that write is visible to stopListening,
   * which reads and clears it.
   */
  private volatile Socket mySocket;
  private final Project myProject;
  /**
   * Port advertised to clients as debug_port, separate from the port this server listens on, which
   * the manager compares through getPort.
   */
  private final int myZendDebuggerPort;
  /**
   * Guards myConnectionListeners together with the status check in
   * registerExternalConnectionListener.
   */
  private final Object myLock = new Object();

  public ZendDebuggerBroadcastingServer(@NotNull Project project, int zendDebuggerPort) {
    super();
    myProject = project;
    myZendDebuggerPort = zendDebuggerPort;
  }

  @Override
  protected void registerSocket(@NotNull Socket socket) {
    mySocket = socket;
  }

  @Override
  protected void stopSocketListening(@NotNull Socket socket) throws IOException {
    // Only half-closes the socket; the full close happens in stopListening once isOutputShutdown
    // reports true.
    socket.shutdownOutput();
  }

  @Override
  public synchronized void stopListening() {
    // The stored socket is closed only if its output was already shut down; otherwise it is left
    // open and only the parent's stopListening runs.
    if ((mySocket != null) && (mySocket.isOutputShutdown())) {
      final Socket toClose = mySocket;
      mySocket = null;
      try {
        toClose.close();
      }
      catch (IOException e) {
      }
    }

    super.stopListening();
  }

  @Override
  protected void handle(@NotNull Socket socket) throws IOException {
    // The request is read before anything is written, so the response format can depend on the
    // client's headers.
    final String settingsRequest = readSettingsRequest(socket);
    final OutputStream outputStream = socket.getOutputStream();
    outputStream.write(createResponse(settingsRequest).getBytes());
    outputStream.flush();
  }

  private static String readSettingsRequest(@NotNull Socket socket) throws IOException {
    InputStream input = socket.getInputStream();
    byte[] buffer = new byte[512];
    // A single read of at most 512 bytes, so only headers in that chunk are inspected. A result of
    // 0 or -1 (end of stream) gives an empty string, which makes createResponse use the
    // query-string format.
    int read = input.read(buffer);

    return (read > 0) ? new String(buffer) : "";
  }

  public void registerExternalConnectionListener(@NotNull PhpDebugExternalConnectionsAccepter connectionsListener)
    throws ExecutionException {
    synchronized (myLock) {
      // A status other than STARTED or STOPPED matches no case, so the listener is neither added
      // nor rejected.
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
      // Removing the last listener stops the server. A listener added twice needs two unregister
      // calls, since ArrayList.remove drops one occurrence.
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
  private String createResponse(@NotNull String input) {
    // The host is read from project settings on each request, so a changed host is used without
    // restarting.
    final String host = PhpProjectDebugConfiguration.getInstance(myProject).getZendDebuggerHost();
    final StringBuilder responseBuilder = new StringBuilder();
    responseBuilder.append(RESPONSE_HEADER);

    // With debugger port 10137 and host localhost, a Z-Ray client gets var zendStudioSettings =
    // {'debug_port':10137,'use_ssl':0,'debug_host':'localhost','debug_fastfile':1,'use_tunneling':0},
    // and any other client gets
    // &debug_port=10137&debug_host=localhost&debug_fastfile=1&use_tunneling=0.
    if (isZRayRequest(input)) {
      responseBuilder.append("var zendStudioSettings = {'");
      responseBuilder.append("debug_port").append("':");
      responseBuilder.append(myZendDebuggerPort).append(",'use_ssl':0,'");
      responseBuilder.append("debug_host").append("':'").append(host);
      responseBuilder.append("','debug_fastfile':1,'use_tunneling':0}\n");
      responseBuilder.append("\n");
    }
    else {
      responseBuilder.append('&');
      responseBuilder.append("debug_port").append("=");
      responseBuilder.append(myZendDebuggerPort).append('&');
      responseBuilder.append("debug_host").append("=").append(host);
      responseBuilder.append("&debug_fastfile=1&use_tunneling=0");
      responseBuilder.append("\r\n\r\n");
    }

    return responseBuilder.toString();
  }

  private static boolean isZRayRequest(@NotNull String settingsRequest) {
    final int start = settingsRequest.indexOf(REFERENCE_PREFIX);
    if (start == -1) return false;

    // The search covers everything after the first Referer prefix, not just that header line, so
    // ZendServer in a later header also counts.
    final String request = settingsRequest.substring(start + REFERENCE_PREFIX.length());
    return StringUtil.contains(request, ZEND_SERVER);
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
