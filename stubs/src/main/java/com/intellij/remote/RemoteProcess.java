// Stand-in for the IDE platform's RemoteProcess: a process running on a remote host.
package com.intellij.remote;

public abstract class RemoteProcess extends Process {
  public abstract boolean killProcessTree();

  public abstract boolean isDisconnected();
}
