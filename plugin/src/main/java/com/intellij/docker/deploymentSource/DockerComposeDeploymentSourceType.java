/*
 * Keeps one shared compose deployment source type and reads or writes the force-build flag. The
 * flag lives on each deployment configuration, not on this type, so the single instance holds no
 * per-configuration state.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;

import org.jetbrains.annotations.NotNull;

/**
 * Deployments made from docker-compose files. Its own option is whether images are built again
 * before the services start.
 */
public class DockerComposeDeploymentSourceType extends DeploymentSourceType<DeploymentSource> {
  private static final DockerComposeDeploymentSourceType INSTANCE = new DockerComposeDeploymentSourceType();

  public static @NotNull DockerComposeDeploymentSourceType getInstance() {
    return INSTANCE;
  }

  /**
   * Reads straight through to the configuration; nothing is cached here.
   */
  public boolean isForceBuild(@NotNull DockerDeploymentConfiguration configuration) {
    return configuration.isForceBuild();
  }

  public void applyForceBuild(@NotNull DockerDeploymentConfiguration configuration, boolean forceBuild) {
    configuration.setForceBuild(forceBuild);
  }
}
