// Stand-in for the IDE platform's ExecutionManager: gives the Run tool window's content manager.
package com.intellij.execution;

import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;

public class ExecutionManager {
  private static final ExecutionManager INSTANCE = new ExecutionManager();
  private final RunContentManager myContentManager = new RunContentManager();

  public static ExecutionManager getInstance(Project project) {
    return INSTANCE;
  }

  public RunContentManager getContentManager() {
    return myContentManager;
  }
}
