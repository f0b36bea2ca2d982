// Stand-in for the IDE platform's SimpleDataContext: a data context built from given values.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

public final class SimpleDataContext {
  private SimpleDataContext() {
  }

  /** A context that holds only the project. */
  public static DataContext getProjectContext(Project project) {
    return dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null;
  }
}
