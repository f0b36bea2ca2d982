/*
 * Reports PHP function and method calls whose resolved return type is exactly void while their
 * result is still used. Both visitor callbacks pass the reference to analyzeCall, each with its
 * own message key, so plain calls and method calls get different texts. Method references whose
 * parent is a trait use rule are dropped before analysis.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpVoidFunctionResultUsedInspection extends PhpInspection {
  /**
   * These are bundle keys, not texts; analyzeCall formats them with PhpBundle.message, passing the
   * callee name as the argument.
   */
  public static final String PROBLEM_1_DESCRIPTION = "inspection.void.function.result.used.problem1";
  public static final String PROBLEM_2_DESCRIPTION = "inspection.void.function.result.used.problem2";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        analyzeCall(reference, holder, PROBLEM_1_DESCRIPTION);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        PsiElement parent = reference.getParent();
        if (parent.getNode().getElementType() == PhpStubElementTypes.TRAIT_USE_RULE) {
          return;
        }
        analyzeCall(reference, holder, PROBLEM_2_DESCRIPTION);
      }
    };
    return visitor;
  }

  private static void analyzeCall(@NotNull FunctionReference reference, @NotNull ProblemsHolder holder, @NotNull String problemDescription) {
    String name = reference.getName();
    // A null, empty or whitespace-only name stops analysis, since the message needs a name to
    // show.
    if (StringUtil.isEmptyOrSpaces(name)) {
      return;
    }

    // The type is made global against the project before comparison, and only a type equal to void
    // matches, so a union such as void|int is not reported.
    PhpType functionType = reference.getType().global(holder.getProject());
    if (PhpType.equals(functionType, PhpType.VOID)) {
      PsiElement parent = reference.getParent();
      // Inside a binary expression the call is reported only as the right operand of a
      // short-circuit operator whose whole expression's result is used, e.g. $x = $a && f() with a
      // void f(); as a left operand nothing is registered here.
      if (parent instanceof BinaryExpression) {
        BinaryExpression binaryExpression = (BinaryExpression)parent;
        final PsiElement rightOperand = binaryExpression.getRightOperand();
        if (rightOperand == reference && PhpLangUtil.isShortCircuitOperator(binaryExpression.getOperationType()) && PhpCodeInsightUtil.isResultUsed(parent)) {
          holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
        }
      }
      else if (PhpCodeInsightUtil.isResultUsed(reference)) {
        holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
      }
    }
  }
}
