// Stand-in for the IDE platform's ProjectInspectionProfileManager: a project's profiles, which may follow an application profile.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.ex.ApplicationInspectionProfileManagerBase;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public class ProjectInspectionProfileManager extends InspectionProjectProfileManager {
  private static final Map<Project, ProjectInspectionProfileManager> ourManagers = new WeakHashMap<>();

  private volatile String myApplicationProfileName;

  public static ProjectInspectionProfileManager getInstance(Project project) {
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(project, p -> new ProjectInspectionProfileManager());
    }
  }

  /** The application profile of that name, once the project follows one; else the project's own. */
  @Override
  public InspectionProfileImpl getCurrentProfile() {
    String name = myApplicationProfileName;
    InspectionProfileImpl profile = name == null ? null : ApplicationInspectionProfileManagerBase.getInstanceBase().getProfile(name, false);
    return profile != null ? profile : super.getCurrentProfile();
  }

  public void useApplicationProfile(String name) {
    myApplicationProfileName = name;
  }

  public void fireProfileChanged() {
  }
}
