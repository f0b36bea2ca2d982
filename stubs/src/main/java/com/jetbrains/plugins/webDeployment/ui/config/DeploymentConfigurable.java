// Stand-in for the deployment plugin's DeploymentConfigurable: the deployment settings page.
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.project.Project;

public class DeploymentConfigurable {
  private final Project myProject;

  public DeploymentConfigurable(Project project) {
    myProject = project;
  }
}
