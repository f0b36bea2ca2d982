// Stand-in for the IDE platform's ProjectUtil: the project of the focused IDE window (the stand-in host has no windows).
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  public static Project getActiveProject() {
    return null;
  }

  /** Brings the project's window to the front; there is no window here. */
  public static void focusProjectWindow(com.intellij.openapi.project.Project project, boolean executeIfAppInactive) {
  }
}
