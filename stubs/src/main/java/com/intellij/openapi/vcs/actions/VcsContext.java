// Stand-in for the IDE platform's VcsContext: where a version-control action was invoked.
package com.intellij.openapi.vcs.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public interface VcsContext {
  Project getProject();

  Editor getEditor();
}
