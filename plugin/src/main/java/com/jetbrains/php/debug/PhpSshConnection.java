package com.jetbrains.php.debug;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import com.intellij.openapi.util.text.StringUtil;

/**
 * The server end of an SSH connection as $_SERVER['SSH_CONNECTION'] gives it:
 * "client-address client-port server-address server-port".
 */
public final class PhpSshConnection {
  private final String myHost;
  private final int myPort;

  private PhpSshConnection(@NotNull String host, int port) {
    myHost = host;
    myPort = port;
  }

  /** Null when the text does not hold four space-separated parts with a numeric server port. */
  @Nullable
  public static PhpSshConnection parse(@Nullable String sshConnection) {
    if (sshConnection == null) {
      return null;
    }
    List<String> parts = StringUtil.split(sshConnection.trim(), " ");
    if (parts.size() != 4) {
      return null;
    }
    int port = StringUtil.parseInt(parts.get(3), -1);
    return port > 0 ? new PhpSshConnection(parts.get(2), port) : null;
  }

  @NotNull
  public String getHost() {
    return myHost;
  }

  public int getPort() {
    return myPort;
  }
}
