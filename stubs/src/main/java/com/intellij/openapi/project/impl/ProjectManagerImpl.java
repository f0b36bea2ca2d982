// Stand-in for the IDE platform's ProjectManagerImpl: keeps the open projects; the example host opens none.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManagerImpl extends ProjectManager {
  public static final ProjectManagerImpl INSTANCE = new ProjectManagerImpl();

  private final List<Project> myOpen = new CopyOnWriteArrayList<>();

  @Override
  public Project[] getOpenProjects() {
    return myOpen.toArray(new Project[0]);
  }

  public void openProject(Project project) {
    myOpen.add(project);
  }

  public Project findOpenProjectByHash(String locationHash) {
    for (Project p : myOpen) {
      if (p.getLocationHash().equals(locationHash)) return p;
    }
    return null;
  }
}
