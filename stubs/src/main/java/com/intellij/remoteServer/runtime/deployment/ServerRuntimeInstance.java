// Stand-in for the IDE platform's ServerRuntimeInstance: a connected remote server.
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.RemoteOperationCallback;
import org.jetbrains.annotations.NotNull;

public abstract class ServerRuntimeInstance<D> {
  public abstract void deploy(@NotNull DeploymentTask<D> task, @NotNull DeploymentLogManager logManager,
                              @NotNull DeploymentOperationCallback callback);

  public abstract @NotNull String getDeploymentName(@NotNull DeploymentSource source, @NotNull D configuration);

  public @NotNull String getRuntimeDeploymentName(@NotNull DeploymentRuntime deploymentRuntime, @NotNull DeploymentSource source,
                                                  @NotNull D configuration) {
    return getDeploymentName(source, configuration);
  }

  public interface DeploymentOperationCallback extends RemoteOperationCallback {
    void succeeded(@NotNull DeploymentRuntime deployment);
  }
}
