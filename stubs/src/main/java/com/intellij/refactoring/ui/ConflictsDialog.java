// Stand-in for the IDE platform's ConflictsDialog: lists refactoring conflicts and asks whether to go on (refuses here, as no one can answer).
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;

public class ConflictsDialog {
  private final MultiMap<PsiElement, String> myConflicts;

  public ConflictsDialog(Project project, MultiMap<PsiElement, String> conflicts) {
    myConflicts = conflicts;
  }

  /** With the action to run on OK; never run here, as the dialog is never agreed to. */
  public ConflictsDialog(Project project, MultiMap<PsiElement, String> conflicts, Runnable doRefactoringRunnable) {
    this(project, conflicts);
  }

  public boolean showAndGet() {
    show();
    return false;
  }

  public boolean isShowConflicts() {
    return false;
  }

  public MultiMap<PsiElement, String> getConflicts() {
    return myConflicts;
  }

  /** Prints the conflicts, as the IDE's dialog lists them; it ends as cancelled. */
  public void show() {
    for (String conflict : myConflicts.values()) System.err.println("Conflict: " + conflict);
  }

  /** Always the cancel code (1): no one can agree to go on. */
  public int getExitCode() {
    return 1;
  }
}
