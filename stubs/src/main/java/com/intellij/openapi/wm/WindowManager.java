// Stand-in for the IDE platform's WindowManager: the IDE's frames; the stand-in host has one status bar for an open project.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  private static final StatusBar STATUS_BAR = new StatusBar() {
  };

  /** The status bar of the project's frame; none where no project is open. */
  public StatusBar getStatusBar(Project project) {
    return project == null ? null : STATUS_BAR;
  }
}
