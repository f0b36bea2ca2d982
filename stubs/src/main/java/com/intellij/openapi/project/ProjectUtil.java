// Stand-in for the IDE platform's ProjectUtil: small helpers about projects (windows do nothing here).
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Guesses projects ignoring the component, and focusing a window does nothing, unlike in the IDE.
 */
public final class ProjectUtil {
  private ProjectUtil() {
  }

  public static VirtualFile guessProjectDir(Project project) {
    if (project == null) return null;
    VirtualFile dir = project.getBaseDir();
    if (dir != null || project.getBasePath() == null) return dir;
    return LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
  }

  public static Project guessCurrentProject(Object component) {
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    return projects.length > 0 ? projects[0] : ProjectManager.getInstance().getDefaultProject();
  }

  public static Project getActiveProject() {
    return guessCurrentProject(null);
  }

  public static void focusProjectWindow(Project project, boolean stealFocusIfAppInactive) {
  }
}
