// Stand-in for the IDE platform's RemoteCredentials: the host, port and user of a remote connection.
package com.intellij.remote;

public interface RemoteCredentials {
  String getHost();

  int getPort();

  String getUserName();

  String getPassword();
}
