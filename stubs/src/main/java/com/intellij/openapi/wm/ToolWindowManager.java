// Stand-in for the IDE platform's ToolWindowManager: the tool windows of a project (here: none is registered).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public class ToolWindowManager {
  private static final ToolWindowManager INSTANCE = new ToolWindowManager();

  public static ToolWindowManager getInstance(Project project) {
    return INSTANCE;
  }

  public ToolWindow getToolWindow(String id) {
    return null;
  }
}
