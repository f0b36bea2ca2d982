// Stand-in for the database plug-in's ProjectNode: the root node of the database view, holding its options.
package com.intellij.persistence.database.view;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;

public class ProjectNode extends NodeDescriptor<Project> {
  private final DatabaseViewOptions myOptions;

  public ProjectNode(Project project, DatabaseViewOptions options) {
    super(project, null);
    myOptions = options;
  }

  public DatabaseViewOptions getViewOptions() {
    return myOptions;
  }

  @Override
  public boolean update() {
    return false;
  }

  @Override
  public Project getElement() {
    return getProject();
  }
}
