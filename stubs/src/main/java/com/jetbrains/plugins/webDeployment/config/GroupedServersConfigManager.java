// Stand-in for the deployment plugin's GroupedServersConfigManager: the deployment servers (none
// here).
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;

public class GroupedServersConfigManager {
  private static final GroupedServersConfigManager INSTANCE = new GroupedServersConfigManager();

  public static GroupedServersConfigManager getInstance(Project project) {
    return INSTANCE;
  }

  public WebServerConfig findServer(String id) {
    return null;
  }
}
