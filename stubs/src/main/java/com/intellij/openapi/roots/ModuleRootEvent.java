// Stand-in for the IDE platform's ModuleRootEvent: tells that the roots of a project's modules change.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

import java.util.EventObject;

public class ModuleRootEvent extends EventObject {
  private final boolean myFileTypesChanged;

  public ModuleRootEvent(Project project, boolean fileTypesChanged) {
    super(project);
    myFileTypesChanged = fileTypesChanged;
  }

  public Project getProject() {
    return (Project)getSource();
  }

  public boolean isCausedByFileTypesChange() {
    return myFileTypesChanged;
  }
}
