// Stand-in for the IDE platform's ProjectCoreUtil: tells the project's own settings files from the rest.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectCoreUtil {
  private ProjectCoreUtil() {
  }

  /** A .ipr/.iws file or a file inside a .idea folder. */
  public static boolean isProjectOrWorkspaceFile(VirtualFile file) {
    String name = file.getName();
    if (name.endsWith(".ipr") || name.endsWith(".iws")) return true;
    for (VirtualFile parent = file.getParent(); parent != null; parent = parent.getParent()) {
      if (".idea".equals(parent.getName())) return true;
    }
    return false;
  }
}
