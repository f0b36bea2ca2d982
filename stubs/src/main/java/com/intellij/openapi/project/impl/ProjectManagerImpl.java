// Stand-in for the IDE platform's ProjectManagerImpl: the instance ProjectManager.getInstance() gives; finds an open
// project by its location hash.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

public class ProjectManagerImpl extends ProjectManager {
  public Project findOpenProjectByHash(String locationHash) {
    for (Project p : getOpenProjects()) {
      if (locationHash.equals(p.getLocationHash())) return p;
    }
    return null;
  }
}
