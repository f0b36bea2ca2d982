// Stand-in for the deployment plugin's ConnectionOwnerFactory: the owner token a deployment connection is opened for.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;

public final class ConnectionOwnerFactory {
  private ConnectionOwnerFactory() {
  }

  public static Object createConnectionOwner(Project project) {
    return project;
  }
}
