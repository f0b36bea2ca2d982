// Stand-in for the IDE platform's RefactoringElementAdapter: a refactoring listener where a move and a rename are the same event, and which can be undone.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class RefactoringElementAdapter implements RefactoringElementListener, UndoRefactoringElementListener {
  @Override
  public final void elementMoved(PsiElement newElement) {
    elementRenamedOrMoved(newElement);
  }

  @Override
  public final void elementRenamed(PsiElement newElement) {
    elementRenamedOrMoved(newElement);
  }

  protected abstract void elementRenamedOrMoved(@NotNull PsiElement newElement);
}
