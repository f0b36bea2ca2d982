// Stand-in for the IDE platform's HyperlinkInfo: where a link in console output leads.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

public interface HyperlinkInfo {
  void navigate(Project project);

  default boolean includeInOccurenceNavigation() {
    return true;
  }
}
