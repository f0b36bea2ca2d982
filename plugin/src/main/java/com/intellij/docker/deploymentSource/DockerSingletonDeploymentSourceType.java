package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of source with one source per configuration (a Dockerfile, an image): the deployment is
 * named after the configuration and its container.
 */
public abstract class DockerSingletonDeploymentSourceType extends DeploymentSourceType<DeploymentSource> {
  public abstract @NotNull String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration,
                                                               @Nullable DockerApplicationRuntime runtime);

  /**
   * The running container's name without Docker's leading "/", else the name the configuration
   * asks for, else "".
   */
  public static @NotNull String getPresentableContainerNamePiece(@NotNull DockerDeploymentConfiguration configuration,
                                                                 @Nullable DockerApplicationRuntime runtime) {
    String name = runtime == null ? null : runtime.getContainerName();
    if (StringUtil.isEmpty(name)) name = configuration.getContainerName();
    if (StringUtil.isEmpty(name)) return "";
    return name.startsWith("/") ? name.substring(1) : name;
  }
}
