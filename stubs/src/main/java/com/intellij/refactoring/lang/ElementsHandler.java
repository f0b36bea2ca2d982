// Stand-in for the IDE platform's ElementsHandler: a refactoring handler that says whether it works on the selected elements.
package com.intellij.refactoring.lang;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;

public interface ElementsHandler extends RefactoringActionHandler {
  boolean isEnabledOnElements(PsiElement[] elements);
}
