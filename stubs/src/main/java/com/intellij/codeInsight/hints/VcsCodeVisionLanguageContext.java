// Stand-in for the IDE platform's VcsCodeVisionLanguageContext: says which elements of a language get the version-control author hint.
package com.intellij.codeInsight.hints;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import java.awt.event.MouseEvent;

public interface VcsCodeVisionLanguageContext {
  boolean isAccepted(PsiElement element);

  void handleClick(MouseEvent mouseEvent, Editor editor, PsiElement element);
}
