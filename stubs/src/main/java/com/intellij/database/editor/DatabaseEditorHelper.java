// Stand-in for the database plug-in's DatabaseEditorHelper: hooks database editors into a project's editor factory; no editors open here.
package com.intellij.database.editor;

import com.intellij.openapi.project.Project;

public final class DatabaseEditorHelper {
  private DatabaseEditorHelper() {
  }

  public static void installEditorFactoryListener(Project project) {
  }
}
