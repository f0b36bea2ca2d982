// Stand-in for the IDE platform's ProjectView: the project tree tool window (here: nothing to redraw).
package com.intellij.ide.projectView;

import com.intellij.openapi.project.Project;

public class ProjectView {
  public static ProjectView getInstance(Project project) {
    return project.getService(ProjectView.class);
  }

  public void refresh() {
  }
}
