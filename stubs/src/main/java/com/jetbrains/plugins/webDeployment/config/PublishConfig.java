// Stand-in for the deployment plugin's PublishConfig: a project's deployment options (defaults).
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;

public class PublishConfig {
  public static PublishConfig getInstance(Project project) {
    return new PublishConfig();
  }
}
