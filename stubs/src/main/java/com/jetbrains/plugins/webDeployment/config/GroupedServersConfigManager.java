// Stand-in for the deployment plugin's GroupedServersConfigManager: the deployment servers,
// kept in a list.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class GroupedServersConfigManager {
  private static final GroupedServersConfigManager INSTANCE = new GroupedServersConfigManager();
  private final List<WebServerConfig> myServers = new ArrayList<>();

  public static GroupedServersConfigManager getInstance(Project project) {
    return INSTANCE;
  }

  public WebServerConfig findServer(String id) {
    for (WebServerConfig server : myServers) {
      if (id.equals(server.getId())) return server;
    }
    return null;
  }

  public void addServer(WebServerConfig server) {
    myServers.add(server);
  }
}
