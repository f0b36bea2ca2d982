// Stand-in for the deployment plugin's AuthHelper: asks for a server's sign-in data; none can be given here, so it refuses.
package com.jetbrains.plugins.webDeployment.ui.auth;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.Component;

public final class AuthHelper {
  private AuthHelper() {
  }

  public static boolean ensureAuthSpecified(Project project, WebServerConfig server, Component parent) {
    return false;
  }
}
