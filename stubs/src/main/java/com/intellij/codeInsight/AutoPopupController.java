// Stand-in for the IDE platform's AutoPopupController: opens completion and parameter info popups by itself; here it never does.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class AutoPopupController {
  private static final AutoPopupController INSTANCE = new AutoPopupController();

  public static AutoPopupController getInstance(Project project) {
    return INSTANCE;
  }

  public void scheduleAutoPopup(Editor editor) {
  }

  public void scheduleAutoPopup(Editor editor, com.intellij.openapi.util.Condition<? super com.intellij.psi.PsiFile> condition) {
  }

  public void autoPopupParameterInfo(Editor editor, PsiElement highlightedMethod) {
  }
}
