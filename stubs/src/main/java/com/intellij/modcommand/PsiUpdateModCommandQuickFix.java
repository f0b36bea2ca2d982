// Stand-in for the IDE platform's PsiUpdateModCommandQuickFix: a quick fix that changes the PSI at the problem's element.
package com.intellij.modcommand;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public abstract class PsiUpdateModCommandQuickFix implements LocalQuickFix {
  protected abstract void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater);

  /** Applies the fix in place to the problem's start element. */
  @Override
  public final void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getStartElement();
    if (element == null) return;
    applyFix(project, element, new ModPsiUpdater() {
      @Override
      public void select(@NotNull TextRange range) {
      }
    });
  }
}
