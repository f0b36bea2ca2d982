// Stand-in for the IDE platform's SSH ConnectionBuilder: the host a connection goes to. No SSH is
// opened here; commands run on the local machine.
package com.intellij.ssh;

public class ConnectionBuilder {
  private final String myHost;
  private final int myPort;

  public ConnectionBuilder(String host, int port) {
    myHost = host;
    myPort = port;
  }

  public String getHost() {
    return myHost;
  }

  public int getPort() {
    return myPort;
  }
}
