// Stand-in for the IDE platform's TrustedProjectsDialog: asks the user to trust a project (declined here).
package com.intellij.ide.trustedProjects;

import com.intellij.openapi.project.Project;

public final class TrustedProjectsDialog {
  private TrustedProjectsDialog() {
  }

  public static boolean confirmLoadingUntrustedProject(Project project, String title, String message, String trustButtonText,
                                                       String distrustButtonText) {
    return false;
  }
}
