// Stand-in for the IDE platform's ProjectLevelVcsManager: the version control mappings of a project (kept, not acted on here).
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ProjectLevelVcsManager {
  private static final Map<Project, ProjectLevelVcsManager> ourManagers = new WeakHashMap<>();

  private List<VcsDirectoryMapping> myMappings = new ArrayList<>();

  public static ProjectLevelVcsManager getInstance(Project project) {
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(project, p -> new ProjectLevelVcsManager());
    }
  }

  public List<VcsDirectoryMapping> getDirectoryMappings() {
    return new ArrayList<>(myMappings);
  }

  public void setDirectoryMappings(List<VcsDirectoryMapping> mappings) {
    myMappings = new ArrayList<>(mappings);
  }

  /** Starts the version control systems the mappings name (none run here). */
  public void updateActiveVcss() {
  }
}
