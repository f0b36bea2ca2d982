// Stand-in for the IDE platform's ServerRuntimeInstance: a connected remote server.
package com.intellij.remoteServer.runtime.deployment;

import org.jetbrains.annotations.NotNull;

public abstract class ServerRuntimeInstance<D> {
  public interface DeploymentOperationCallback {
    void succeeded(@NotNull DeploymentRuntime deployment);

    void errorOccurred(@NotNull String errorMessage);
  }
}
