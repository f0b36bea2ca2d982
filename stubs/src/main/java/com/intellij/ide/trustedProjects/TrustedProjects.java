// Stand-in for the IDE platform's TrustedProjects: whether the user trusts a project to run its tools. The IDE asks
// when a project is opened; the host opens a project only when the user tells it to, so a project it opened is trusted.
package com.intellij.ide.trustedProjects;

import com.intellij.openapi.project.Project;

public final class TrustedProjects {
  private TrustedProjects() {
  }

  public static boolean isProjectTrusted(Project project) {
    return java.util.List.of(com.intellij.openapi.project.ProjectManager.getInstance().getOpenProjects()).contains(project);
  }
}
