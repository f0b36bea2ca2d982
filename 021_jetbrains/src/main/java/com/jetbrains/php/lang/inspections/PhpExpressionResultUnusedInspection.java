/*
 * Reports PHP expressions whose value is computed and then discarded. Each visit method passes its
 * node to analyzeExpression. That method asks PhpCodeInsightUtil.isResultUsed and registers one
 * problem on the expression when the answer is no. Binary expressions with a short-circuit
 * operator, increments, decrements and silence (@) expressions are filtered out first, since such
 * statements are evaluated for their control flow or side effects rather than for a value.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpExpressionResultUnusedInspection extends PhpInspection {
  public static final String DISPLAY_NAME = PhpBundle.message("inspection.expression.result.unused.display.name");
  public static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.expression.result.unused.problem");

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_PROBABLY_BUG;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        final PsiElement operation = expression.getOperation();
        // A binary expression with no operation element is not analyzed at all.
        if (operation != null && !PhpLangUtil.isShortCircuitOperator(operation.getNode().getElementType())) {
          analyzeExpression(expression, holder);
        }
      }

      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        // For example, $i++; and @foo(); are left alone, while a bare -$x; is checked.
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
        // Generic hook for PHP expressions. Of the other overrides, only the binary and unary ones
        // filter before calling analyzeExpression.
        analyzeExpression(expression, holder);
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
        // A variable standing alone as a statement, such as $x;, is reported when isResultUsed
        // says its value is not consumed.
        analyzeExpression(variable, holder);
      }
    };
  }

  /**
   * Shared by every visit method; the problem covers the whole expression.
   */
  private static void analyzeExpression(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder) {
    if (!PhpCodeInsightUtil.isResultUsed(psiElement)) {
      holder.registerProblem(psiElement, PROBLEM_DESCRIPTION);
    }
  }
}
