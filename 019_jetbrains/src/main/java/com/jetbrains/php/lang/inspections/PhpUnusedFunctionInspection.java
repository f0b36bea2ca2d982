/*
 * Flags named PHP functions for which PhpPsiUtil.hasReferences, given the holder's project, finds
 * no references. The function's name is highlighted like an unused symbol.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedFunctionInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(final Function function) {
        // Anonymous functions are skipped.
        if (function.isClosure()) {
          // closures are not checked
          return;
        }
        final PsiElement namePsiElement = function.getNameIdentifier();
        // Without a name identifier there is nothing to anchor the highlight to, so nothing is
        // reported.
        if (namePsiElement == null) {
          return;
        }
        if (!PhpPsiUtil.hasReferences(holder.getProject(), function)) {
          // The problem is registered on the name only, so just the identifier is marked, not the
          // whole body.
          holder.registerProblem(namePsiElement, PhpBundle.message("inspection.php.unused.function.description"),
                                 ProblemHighlightType.LIKE_UNUSED_SYMBOL);
        }
      }
    };
  }
}
