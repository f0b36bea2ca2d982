// Stand-in for the IDE platform's StartupManager: runs work once a project is initialized; here projects count as initialized.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public class StartupManager {
  private static final StartupManager INSTANCE = new StartupManager();

  public static StartupManager getInstance(Project project) {
    return INSTANCE;
  }

  public void runWhenProjectIsInitialized(Runnable action) {
    action.run();
  }

  /** Runs the action once the project has opened; here projects count as opened. */
  public void runAfterOpened(Runnable action) {
    action.run();
  }
}
