// Stand-in for the IDE platform's ProjectManager: the open projects.
package com.intellij.openapi.project;

import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.util.messages.Topic;

public abstract class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>(ProjectManagerListener.class);

  public static ProjectManager getInstance() {
    return ProjectManagerImpl.INSTANCE;
  }

  public abstract Project[] getOpenProjects();
}
