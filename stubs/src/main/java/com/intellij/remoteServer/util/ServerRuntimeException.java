// Stand-in for the IDE platform's ServerRuntimeException: a remote-server call failed.
package com.intellij.remoteServer.util;

public class ServerRuntimeException extends Exception {
  public ServerRuntimeException(String message) {
    super(message);
  }

  public ServerRuntimeException(Throwable cause) {
    super(cause);
  }
}
