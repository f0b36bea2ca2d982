// Stand-in for the IDE platform's LightEdit: the lightweight single-file editing mode (never on here).
package com.intellij.ide.lightEdit;

import com.intellij.openapi.project.Project;

public final class LightEdit {
  private LightEdit() {
  }

  public static boolean owns(Project project) {
    return false;
  }
}
