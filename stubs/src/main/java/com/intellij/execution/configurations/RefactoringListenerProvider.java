// Stand-in for the IDE platform's RefactoringListenerProvider: a run configuration that follows renames and moves of what it points to.
package com.intellij.execution.configurations;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import org.jetbrains.annotations.Nullable;

public interface RefactoringListenerProvider {
  @Nullable RefactoringElementListener getRefactoringElementListener(PsiElement element);
}
