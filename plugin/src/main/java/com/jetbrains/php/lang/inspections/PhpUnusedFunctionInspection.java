/*
 * Reports a named, non-closure PHP function as an unused symbol when no references to it are found
 * in the project. The check is off by default and shares the unused-symbol group with the class
 * and parameter checks. The warning is placed on the function's name element only.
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

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUnusedFunctionInspection extends PhpInspection {

  public static final String DISPLAY_NAME = PhpBundle.message("inspection.unused.function.display.name");

  @Nls
  @NotNull
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  public String[] getGroupPath() {
    return GROUP_PATH_UNUSED;
  }

  public boolean isEnabledByDefault() {
    return false;
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunction(Function function) {
        // Closures are skipped entirely, so anonymous functions are never reported by this check.
        if (function.isClosure()) {
          return;
        }

        PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(function);
        if (namePsiElement == null) return;

        // A project-wide reference search decides the result, with no search-cost guard before it.
        if (!PhpPsiUtil.hasReferences(holder.getProject(), function)) {
          holder.registerProblem(namePsiElement, PhpBundle.message("inspection.unused.function.problem", function.getName()),
                                 ProblemHighlightType.LIKE_UNUSED_SYMBOL);
        }
      }
    };
  }

}
