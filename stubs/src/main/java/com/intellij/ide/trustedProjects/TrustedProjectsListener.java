// Stand-in for the IDE platform's TrustedProjectsListener: told when the user trusts a project.
package com.intellij.ide.trustedProjects;

import com.intellij.openapi.project.Project;

public interface TrustedProjectsListener {
  default void onProjectTrusted(Project project) {
  }
}
