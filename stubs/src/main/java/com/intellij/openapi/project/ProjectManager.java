// Stand-in for the IDE platform's ProjectManager: the open projects; the host sets them. The instance is a
// ProjectManagerImpl, as in the IDE.
package com.intellij.openapi.project;

import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.util.messages.Topic;

import java.util.ArrayList;
import java.util.List;

public class ProjectManager {
  public static final com.intellij.util.messages.Topic<ProjectManagerListener> TOPIC =
    new com.intellij.util.messages.Topic<>(ProjectManagerListener.class);
  private static final ProjectManager INSTANCE = new ProjectManagerImpl();
  private final List<Project> myOpenProjects = new ArrayList<>();
  private Project myDefaultProject;

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public Project getDefaultProject() {
    return myDefaultProject != null ? myDefaultProject : myOpenProjects.isEmpty() ? null : myOpenProjects.get(0);
  }

  public Project[] getOpenProjects() {
    return myOpenProjects.toArray(new Project[0]);
  }

  /**
   * Called by the host when it opens a project.
   */
  public void addOpenProject(Project project) {
    myOpenProjects.add(project);
  }

  /** Called by the host when it opens a project in place of the one it had open. */
  public void setOpenProject(Project project) {
    myOpenProjects.clear();
    myOpenProjects.add(project);
  }

  public void setDefaultProject(Project project) {
    myDefaultProject = project;
  }
}
