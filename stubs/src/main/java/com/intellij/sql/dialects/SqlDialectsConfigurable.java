// Stand-in for the SQL plug-in's SqlDialectsConfigurable: the settings page of SQL dialects; no settings window opens here.
package com.intellij.sql.dialects;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class SqlDialectsConfigurable {
  private SqlDialectsConfigurable() {
  }

  public static void openDialectsConfigurable(Project project, VirtualFile file) {
  }
}
