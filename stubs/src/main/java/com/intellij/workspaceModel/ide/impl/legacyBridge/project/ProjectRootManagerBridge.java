// Stand-in for the IDE platform's ProjectRootManagerBridge: the root manager over the workspace model; it never fires here.
package com.intellij.workspaceModel.ide.impl.legacyBridge.project;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;

public class ProjectRootManagerBridge extends ProjectRootManagerEx {
  public ProjectRootManagerBridge(Project project) {
    super(project);
  }

  public boolean isFiringEvent() {
    return false;
  }
}
