/*
 * Reports an assignment whose target and assigned value are equivalent PSI elements, such as $a =
 * $a, marking the whole assignment expression.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpSillyAssignmentInspection extends PhpInspection {

  /**
   * Looked up once when the class loads and used whether or not the inspection runs on the fly.
   */
  public static final String ERROR_ON_THE_FLY = PhpBundle.message("inspection.silly.assignment.problem");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        PsiElement variable = assignmentExpression.getVariable();
        PsiElement value = assignmentExpression.getValue();
        // A null side is never reported. Equivalence compares the PSI elements themselves, not
        // their runtime values, so $a = $b is not flagged even when both hold the same value.
        if (variable != null && value != null && PsiEquivalenceUtil.areElementsEquivalent(variable, value)) {
          holder.registerProblem(assignmentExpression, ERROR_ON_THE_FLY);
        }
      }

    };
    return visitor;
  }
}
