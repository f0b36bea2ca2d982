// Stand-in for the deployment plugin's ProjectDeploymentRevisionTracker: the project's record of deployed revisions (keeps none here).
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;

public class ProjectDeploymentRevisionTracker extends DeploymentRevisionTracker {
  public static ProjectDeploymentRevisionTracker getInstance(Project project) {
    return new ProjectDeploymentRevisionTracker();
  }
}
