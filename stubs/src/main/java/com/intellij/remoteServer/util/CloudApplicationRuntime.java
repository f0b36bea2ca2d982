// Stand-in for the IDE platform's CloudApplicationRuntime: an application node on a remote server,
// with the status the tree shows for it.
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CloudApplicationRuntime extends DeploymentRuntime {
  private final String myApplicationName;
  private final DeploymentModel myDeploymentModel = new DeploymentModel();

  protected CloudApplicationRuntime(@NotNull String applicationName) {
    myApplicationName = applicationName;
  }

  public @NotNull String getApplicationName() {
    return myApplicationName;
  }

  @Override
  public @Nullable CloudApplicationRuntime getParent() {
    return null;
  }

  public @NotNull DeploymentModel getDeploymentModel() {
    return myDeploymentModel;
  }

  public CloudNotifier getCloudNotifier() {
    return new CloudNotifier(myApplicationName);
  }

  /** The status that the tree shows for the node. */
  public static class DeploymentModel {
    private DeploymentStatus myStatus;
    private String myStatusText;

    public void setStatus(DeploymentStatus status, String statusText) {
      myStatus = status;
      myStatusText = statusText;
    }

    public DeploymentStatus getStatus() {
      return myStatus;
    }

    public String getStatusText() {
      return myStatusText;
    }
  }
}
