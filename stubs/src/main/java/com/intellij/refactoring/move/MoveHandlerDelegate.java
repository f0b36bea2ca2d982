// Stand-in for the IDE platform's MoveHandlerDelegate: a language's way to move some kinds of elements.
package com.intellij.refactoring.move;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public abstract class MoveHandlerDelegate {
  /** Elements can move where the target is valid for them. */
  public boolean canMove(PsiElement[] elements, PsiElement targetContainer) {
    return isValidTarget(targetContainer, elements);
  }

  public boolean canMove(PsiElement[] elements, PsiElement targetContainer, PsiReference reference) {
    return canMove(elements, targetContainer);
  }

  public boolean isValidTarget(PsiElement targetElement, PsiElement[] sources) {
    return false;
  }

  public void doMove(Project project, PsiElement[] elements, PsiElement targetContainer, MoveCallback callback) {
  }

  /** Starts a move of the element at the caret; false when this delegate does not handle it. */
  public boolean tryToMove(PsiElement element, Project project, DataContext dataContext, PsiReference reference, Editor editor) {
    return false;
  }

  public String getActionName(PsiElement[] elements) {
    return null;
  }
}
