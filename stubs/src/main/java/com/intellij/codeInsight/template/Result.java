// Stand-in for the IDE platform's template Result: the value a template expression gives.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiFile;

public interface Result {
  boolean equalsToText(String text, com.intellij.psi.PsiElement context);

  @Override
  String toString();

  /** Called when the caret enters the variable that holds this value. */
  default void handleFocused(PsiFile psiFile, Document document, int segmentStart, int segmentEnd) {
  }
}
