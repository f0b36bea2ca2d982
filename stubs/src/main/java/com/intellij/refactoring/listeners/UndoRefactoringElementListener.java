// Stand-in for the IDE platform's UndoRefactoringElementListener: told when a rename or move is undone.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface UndoRefactoringElementListener {
  void undoElementMovedOrRenamed(@NotNull PsiElement newElement, @NotNull String oldQualifiedName);
}
