// Stand-in for the IDE platform's Unwrapper: removes a construct around code and keeps the code.
package com.intellij.codeInsight.unwrap;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import java.util.List;

public interface Unwrapper {
  boolean isApplicableTo(PsiElement e);

  /** Puts into toExtract the elements the unwrap keeps; returns the element that goes away. */
  PsiElement collectAffectedElements(PsiElement e, List<PsiElement> toExtract);

  String getDescription(PsiElement e);

  /** Unwraps; returns the elements that were moved out. */
  List<PsiElement> unwrap(Editor editor, PsiElement element) throws IncorrectOperationException;

  void collectElementsToIgnore(PsiElement element, java.util.Set<PsiElement> result);
}
