// Stand-in for the deployment plugin's WebServersConfigManager: the deployment servers (none here).
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

public class WebServersConfigManager {
  private static final WebServersConfigManager INSTANCE = new WebServersConfigManager();

  public static WebServersConfigManager getInstance() {
    return INSTANCE;
  }

  public static WebServersConfigManager getInstance(Project project) {
    return INSTANCE;
  }

  public WebServerConfig findServer(String id) {
    return null;
  }

  public List<WebServerConfig> getServers(boolean includeInvisible) {
    return Collections.emptyList();
  }
}
