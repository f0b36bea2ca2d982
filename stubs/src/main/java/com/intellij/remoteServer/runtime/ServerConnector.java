// Stand-in for the IDE platform's ServerConnector: connects to a remote server.
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import org.jetbrains.annotations.NotNull;

public abstract class ServerConnector<D> {
  public interface ConnectionCallback<D> extends RemoteOperationCallback {
    void connected(@NotNull ServerRuntimeInstance<D> serverRuntimeInstance);
  }
}
