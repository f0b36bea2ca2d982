package com.intellij.docker;

import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

/**
 * The states that Docker adds to the remote-server tree: a container that exists but does not run,
 * and an image.
 */
public final class DockerDeploymentStatus {
  public static final DeploymentStatus STOPPED = new DeploymentStatus(null, "Stopped", false);
  public static final DeploymentStatus IMAGE = new DeploymentStatus(null, "Image", false);

  private DockerDeploymentStatus() {
  }
}
