// Stand-in for the IDE platform's ReadonlyStatusHandler: asks to make read-only files writable; here files are
// writable or not, and nobody is asked.
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;

public final class ReadonlyStatusHandler {
  private ReadonlyStatusHandler() {
  }

  /** True when every file may be written. */
  public static boolean ensureFilesWritable(Project project, VirtualFile... files) {
    for (VirtualFile file : files) {
      if (file != null && !file.isWritable()) return false;
    }
    return true;
  }
}
