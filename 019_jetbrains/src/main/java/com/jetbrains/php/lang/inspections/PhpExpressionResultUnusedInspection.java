/*
 * Flags PHP expressions whose value is computed and then thrown away, such as a bare `$a + 1;`
 * statement. The visitor built in buildVisitor receives each kind of expression node and filters
 * out forms that are evaluated for some reason other than their value. It passes the rest to
 * analyzeExpression, which runs the used-result and side-effect tests and registers the problem,
 * with a delete fix when one applies.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpExpressionResultUnusedInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        // Operators accepted by isShortCircuitOperator are skipped, because in an expression such
        // as `$ok || handle();` the right-hand side is run for its effect, not for the value.
        if (!PhpLangUtil.isShortCircuitOperator(expression.getOperationType())) {
          PhpExpressionResultUnusedInspection.analyzeExpression(expression, holder);
        }
      }

      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        // Increments and decrements change their operand, so a discarded `++$i` is not reported.
        if (!PhpCodeInsightUtil.isIncrementOrDecrementExpression(expr)) {
          PhpExpressionResultUnusedInspection.analyzeExpression(expr, holder);
        }
      }

      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        PhpExpressionResultUnusedInspection.analyzeExpression(expression, holder);
      }

      @Override
      public void visitPhpExpression(PhpExpression expression) {
        PhpExpressionResultUnusedInspection.analyzeExpression(expression, holder);
      }

      @Override
      public void visitPhpEmpty(PhpEmpty emptyExpression) {
        PhpExpressionResultUnusedInspection.analyzeExpression(emptyExpression, holder);
      }

      @Override
      public void visitPhpIsset(PhpIsset issetExpression) {
        PhpExpressionResultUnusedInspection.analyzeExpression(issetExpression, holder);
      }

      @Override
      public void visitPhpVariable(Variable variable) {
        PhpExpressionResultUnusedInspection.analyzeExpression(variable, holder);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // A function reference whose parent is a PhpUse node is a name in a use statement rather
        // than a call, so it has no result to check.
        if (!(reference.getParent() instanceof PhpUse)) {
          PhpExpressionResultUnusedInspection.analyzeExpression(reference, holder);
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Constructor calls are skipped unless the class reference is a Variable:
        // `parent::__construct()` is not analyzed, while `$obj->__construct()` is. Delegating to
        // visitPhpFunctionCall applies the PhpUse check to method references as well.
        if (!PhpLangUtil.equalsMethodNames(reference.getName(), "__construct") || reference.getClassReference() instanceof Variable) {
          visitPhpFunctionCall(reference);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        PhpExpressionResultUnusedInspection.analyzeExpression(expression, holder);
      }
    };
  }

  private static void analyzeExpression(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder) {
    // Both conditions must hold, so an unused result is still left alone when canContainSideEffect
    // says the expression may have a side effect.
    if (!PhpCodeInsightUtil.isResultUsed(psiElement) && !PhpSideEffectDetector.canContainSideEffect(psiElement)) {
      PsiElement parent = psiElement.getParent();
      // The delete fix targets the parent, not the expression itself, and is offered only when
      // isSingleStatement accepts that parent. Otherwise the problem is registered with no fix, so
      // the fix only ever removes what that check treats as a whole statement.
      LocalQuickFix[] fixes = PhpRedundantAssignmentToPromotedFieldInspection.isSingleStatement(parent)
                              ? new LocalQuickFix[]{new PhpDeleteElementQuickFix(parent)}
                              : LocalQuickFix.EMPTY_ARRAY;
      holder.registerProblem(psiElement, getProblemDescription(), fixes);
    }
  }

  @InspectionMessage
  public static String getProblemDescription() {
    return PhpBundle.message("inspection.expression.result.unused.problem");
  }
}
