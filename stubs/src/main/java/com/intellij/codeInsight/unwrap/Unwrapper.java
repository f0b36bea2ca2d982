// Stand-in for the IDE platform's Unwrapper: one "Unwrap/Remove" choice for the construct around the caret.
package com.intellij.codeInsight.unwrap;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import java.util.List;

public interface Unwrapper {
  boolean isApplicableTo(PsiElement e);

  void collectElementsToIgnore(PsiElement element, java.util.Set<PsiElement> result);

  String getDescription(PsiElement e);

  /** The element whose range is shown while the choice is highlighted; its extracted children are given in toExtract. */
  PsiElement collectAffectedElements(PsiElement e, List<PsiElement> toExtract);

  /** Unwraps the element; the result is what was moved out of it. */
  List<PsiElement> unwrap(Editor editor, PsiElement element) throws IncorrectOperationException;
}
