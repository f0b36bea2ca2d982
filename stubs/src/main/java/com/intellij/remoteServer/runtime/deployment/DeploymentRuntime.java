// Stand-in for the IDE platform's DeploymentRuntime: one node of a remote server's deployment tree.
package com.intellij.remoteServer.runtime.deployment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DeploymentRuntime {
  public boolean isUndeploySupported() {
    return true;
  }

  public abstract void undeploy(@NotNull UndeploymentTaskCallback callback);

  public @Nullable DeploymentRuntime getParent() {
    return null;
  }

  public interface UndeploymentTaskCallback {
    void succeeded();

    void errorOccurred(@NotNull String errorMessage);
  }
}
