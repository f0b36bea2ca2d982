// Stand-in for the IDE platform's ProblemType: a kind of problem for which the settings summary collects the settings.
package com.intellij.settingsSummary;

import com.intellij.openapi.project.Project;

public interface ProblemType {
  /** The settings text for this kind of problem. */
  String collectInfo(Project project);
}
