// Stand-in for the IDE platform's WindowManager: the IDE's frames; the stand-in host has none, so no status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  public StatusBar getStatusBar(Project project) {
    return null;
  }
}
