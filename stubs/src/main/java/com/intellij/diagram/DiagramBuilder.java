// Stand-in for the IDE platform's DiagramBuilder: the open diagram view of a data model (no view here).
package com.intellij.diagram;

import com.intellij.openapi.project.Project;

public class DiagramBuilder {
  private final Project myProject;
  private final DiagramDataModel<?> myDataModel;

  public DiagramBuilder(Project project, DiagramDataModel<?> dataModel) {
    myProject = project;
    myDataModel = dataModel;
  }

  public Project getProject() {
    return myProject;
  }

  public DiagramDataModel<?> getDataModel() {
    return myDataModel;
  }

  /** Redraws the view after the model changed; there is no view here. */
  public void update(boolean updateModel, boolean relayout) {
  }
}
