// Stand-in for the IDE platform's MethodSignatureComponent: the read-only signature preview of a change-signature dialog.
package com.intellij.refactoring.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;

public class MethodSignatureComponent extends EditorTextField {
  public MethodSignatureComponent(String signature, Project project, FileType fileType) {
    super(signature, project, fileType);
  }
}
