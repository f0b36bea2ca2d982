// Stand-in for the IDE platform's InspectionProjectProfileManager: the inspection profiles of one project.
package com.intellij.profile.codeInspection;

import com.intellij.openapi.project.Project;

public abstract class InspectionProjectProfileManager extends InspectionProfileManager {
  public static InspectionProjectProfileManager getInstance(Project project) {
    return ProjectInspectionProfileManager.getInstance(project);
  }
}
