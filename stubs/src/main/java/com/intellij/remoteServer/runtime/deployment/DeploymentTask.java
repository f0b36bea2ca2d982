// Stand-in for the IDE platform's DeploymentTask: what to deploy, with which settings, for which
// project.
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import org.jetbrains.annotations.NotNull;

public interface DeploymentTask<D> {
  @NotNull DeploymentSource getSource();

  @NotNull D getConfiguration();

  @NotNull Project getProject();
}
