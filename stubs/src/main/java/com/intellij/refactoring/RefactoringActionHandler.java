// Stand-in for the IDE platform's RefactoringActionHandler: starts a refactoring from an editor or from chosen elements.
package com.intellij.refactoring;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RefactoringActionHandler {
  void invoke(@NotNull Project project, Editor editor, PsiFile file, @Nullable DataContext dataContext);

  void invoke(@NotNull Project project, PsiElement @NotNull [] elements, @Nullable DataContext dataContext);
}
