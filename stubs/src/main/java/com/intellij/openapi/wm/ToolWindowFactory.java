// Stand-in for the IDE platform's ToolWindowFactory: fills a tool window when it is first shown.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
  void createToolWindowContent(Project project, ToolWindow toolWindow);

  /** Whether the tool window is offered for the project; the stand-in offers every one. */
  default boolean isApplicable(Project project) {
    return true;
  }
}
