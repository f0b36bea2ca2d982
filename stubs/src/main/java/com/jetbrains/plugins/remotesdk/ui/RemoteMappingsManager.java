// Stand-in for the remote SDK plugin's RemoteMappingsManager: path mappings that the user kept per
// server kind and SDK, per project.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;

import java.util.HashMap;
import java.util.Map;

public class RemoteMappingsManager {
  private static final Map<Project, RemoteMappingsManager> ourManagers = new HashMap<>();
  private final Map<String, Mappings> myMappings = new HashMap<>();

  public static synchronized RemoteMappingsManager getInstance(Project project) {
    return ourManagers.computeIfAbsent(project, p -> new RemoteMappingsManager());
  }

  public Mappings getForServer(String prefix, String serverId) {
    return myMappings.get(prefix + "/" + serverId);
  }

  public void setForServer(String prefix, String serverId, Mappings mappings) {
    myMappings.put(prefix + "/" + serverId, mappings);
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
