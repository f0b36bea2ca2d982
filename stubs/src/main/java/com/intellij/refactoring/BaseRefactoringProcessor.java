// Stand-in for the IDE platform's BaseRefactoringProcessor: finds usages, checks them, then changes the code.
package com.intellij.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;

public abstract class BaseRefactoringProcessor {
  protected final @NotNull Project myProject;
  private boolean myPreviewUsages;

  protected BaseRefactoringProcessor(@NotNull Project project) {
    myProject = project;
  }

  protected abstract @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages);

  protected abstract UsageInfo @NotNull [] findUsages();

  protected abstract void performRefactoring(UsageInfo @NotNull [] usages);

  protected abstract @NotNull String getCommandName();

  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    return true;
  }

  protected void refreshElements(PsiElement @NotNull [] elements) {
  }

  protected void performPsiSpoilingRefactoring() {
  }

  /** No dialog here: the conflicts are printed, as the IDE's dialog lists them, and the refactoring goes on only when there are none. */
  protected boolean showConflicts(@NotNull MultiMap<PsiElement, String> conflicts, UsageInfo @NotNull [] usages) {
    for (String conflict : conflicts.values()) System.err.println(getCommandName() + ": " + conflict);
    return conflicts.isEmpty();
  }

  public void setPreviewUsages(boolean previewUsages) {
    myPreviewUsages = previewUsages;
  }

  public boolean isPreviewUsages() {
    return myPreviewUsages;
  }

  /** Finds the usages, lets the subclass check them, then performs the refactoring on them in a command of its name. */
  public void run() {
    Ref<UsageInfo[]> usages = Ref.create(findUsages());
    if (!preprocessUsages(usages)) return;
    com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(myProject, () -> {
      performRefactoring(usages.get());
      performPsiSpoilingRefactoring();
    }, getCommandName(), null);
  }
}
