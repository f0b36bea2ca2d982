// Stand-in for the remote SDK plugin's RemoteMappingsManager: path mappings that the user kept per
// server kind and SDK; none are kept here.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;

public class RemoteMappingsManager {
  private static final RemoteMappingsManager INSTANCE = new RemoteMappingsManager();

  public static RemoteMappingsManager getInstance(Project project) {
    return INSTANCE;
  }

  public Mappings getForServer(String prefix, String serverId) {
    return null;
  }

  // The mappings kept for one server.
  public static class Mappings {
    private final PathMappingSettings mySettings;

    public Mappings(PathMappingSettings settings) {
      mySettings = settings;
    }

    public PathMappingSettings getSettings() {
      return mySettings;
    }
  }
}
