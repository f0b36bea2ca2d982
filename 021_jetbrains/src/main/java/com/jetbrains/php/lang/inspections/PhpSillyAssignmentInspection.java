/*
 * Reports PHP assignments whose target and value are equivalent PSI trees, such as $a = $a, as
 * probable bugs. The visitor checks each assignment expression with the platform's structural
 * equivalence test and registers the whole assignment with a bundle message.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpSillyAssignmentInspection extends PhpInspection {
  /**
   * Both messages are read from the bundle once, when the class is initialised, and are shared by
   * every visitor this inspection builds.
   */
  public static final String DISPLAY_NAME = PhpBundle.message("inspection.silly.assignment");
  public static final String ERROR_ON_THE_FLY = PhpBundle.message("inspection.silly.assignment.problem");

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        final PsiElement lhs = assignmentExpression.getVariable();
        final PsiElement rhs = assignmentExpression.getValue();
        // Either side can be null in unfinished code such as "$a =" while typing, so such
        // assignments are skipped rather than compared.
        if (lhs != null && rhs != null && PsiEquivalenceUtil.areElementsEquivalent(lhs, rhs)) {
          holder.registerProblem(assignmentExpression, ERROR_ON_THE_FLY);
        }
      }
    };
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_PROBABLY_BUG;
  }
}
