// Stand-in for the IDE platform's TrustedProjects: whether the user trusts a project to run its tools.
package com.intellij.ide.trustedProjects;

import com.intellij.openapi.project.Project;

public final class TrustedProjects {
  private TrustedProjects() {
  }

  // No user has said a project is trusted here, so nothing external runs unasked.
  public static boolean isProjectTrusted(Project project) {
    return false;
  }
}
