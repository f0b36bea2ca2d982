/*
 * Reports PHP expressions whose value is computed and then dropped, as judged by
 * PhpCodeInsightUtil.isResultUsed. Each callback of the visitor built in buildVisitor first rules
 * out expression kinds that are kept for their side effects. The remaining kinds all go through
 * analyzeExpression, which registers the shared PROBLEM_DESCRIPTION on the holder. The holder is
 * captured by the anonymous visitor, so each visitor reports into the ProblemsHolder it was built
 * with.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpShellCommandExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpExpressionResultUnusedInspection extends PhpInspection {

  /**
   * Message text is resolved once from PhpBundle when the class loads, and every report in this
   * class reuses it.
   */
  @NotNull public static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.expression.result.unused.problem");

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    @NotNull PsiElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        // Short-circuit operators are skipped because the right operand runs only conditionally,
        // so a line like `$ok && save();` acts as control flow rather than a discarded value.
        if (!PhpLangUtil.isShortCircuitOperator(expression.getOperationType())) {
          analyzeExpression(expression, holder);
        }
      }

      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        // Increments, decrements and `@`-silenced expressions are excluded because they change
        // state or wrap a call even when their value is thrown away.
        if (!PhpCodeInsightUtil.isIncrementOrDecrementExpression(expr) && !PhpCodeInsightUtil.isSilenceExpression(expr)) {
          analyzeExpression(expr, holder);
        }
      }

      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        analyzeExpression(expression, holder);
      }

      @Override
      public void visitPhpExpression(PhpExpression expression) {
        // Backtick shell commands are excluded from this generic callback because running them is
        // itself the effect.
        if (!(expression instanceof PhpShellCommandExpression)) analyzeExpression(expression, holder);
      }

      @Override
      public void visitPhpEmpty(PhpEmpty emptyExpression) {
        analyzeExpression(emptyExpression, holder);
      }

      @Override
      public void visitPhpIsset(PhpIsset issetExpression) {
        analyzeExpression(issetExpression, holder);
      }

      @Override
      public void visitPhpVariable(Variable variable) {
        analyzeExpression(variable, holder);
      }
    };
    return visitor;
  }

  private static void analyzeExpression(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder) {
    // An expression is reported only when its result is not used; used results pass silently.
    if (!PhpCodeInsightUtil.isResultUsed(psiElement)) {
      holder.registerProblem(psiElement, PROBLEM_DESCRIPTION);
    }
  }
}
