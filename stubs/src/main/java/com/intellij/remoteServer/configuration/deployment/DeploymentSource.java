// Stand-in for the IDE platform's DeploymentSource: the thing that is deployed.
package com.intellij.remoteServer.configuration.deployment;

import org.jetbrains.annotations.NotNull;

public interface DeploymentSource {
  @NotNull String getPresentableName();

  @NotNull DeploymentSourceType<?> getType();
}
