package com.jetbrains.php.refactoring.extractClass.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.refactoring.ui.MethodSignatureComponent;

/**
 * Read-only preview of the class the Extract Class dialog will create: its name and the signatures of the chosen members.
 */
public class PhpClassSignaturePreview extends MethodSignatureComponent {
  public PhpClassSignaturePreview(String signature, Project project, FileType fileType) {
    super(signature, project, fileType);
  }

  public String getSignature() {
    return getText();
  }

  public void setSignature(String signature) {
    setText(signature);
  }
}
