package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;

/**
 * What a presenter asks of the handler of its introduce refactoring.
 */
public interface PhpIntroduceRefactoringHandler<S extends PhpIntroduceBaseSettings> {
  /**
   * Shows the conflicts found; returns the exit code of the conflicts dialog (0 go on, 1 back to
   * the dialog, 4 stop).
   */
  int reportConflicts(MultiMap<PsiElement, String> conflicts, Project project);
}
