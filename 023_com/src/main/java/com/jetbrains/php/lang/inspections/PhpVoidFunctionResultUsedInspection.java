/*
 * Flags calls to functions and methods whose resolved type is exactly void when the call's value
 * is consumed, for example `$x = foo();`. The visitor sends both kinds of call through
 * analyzeCall, with a different message key for each. analyzeCall drops nameless calls, resolves
 * the call's type globally against the project, and then checks how the parent consumes the call.
 * A call nested in a binary expression counts only as the right side of a short-circuit operator.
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
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpVoidFunctionResultUsedInspection extends PhpInspection {
  public static final String PROBLEM_1_DESCRIPTION = "inspection.void.function.result.used.problem1";
  public static final String PROBLEM_2_DESCRIPTION = "inspection.void.function.result.used.problem2";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        analyzeCall(reference, holder, PROBLEM_1_DESCRIPTION);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        PsiElement parent = reference.getParent();
        // A method reference inside a trait use rule is not a call, so it is skipped before any
        // type is resolved.
        if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.TRAIT_USE_RULE)) {
          return;
        }
        analyzeCall(reference, holder, PROBLEM_2_DESCRIPTION);
      }
    };
  }

  private static void analyzeCall(@NotNull FunctionReference reference, @NotNull ProblemsHolder holder, @NotNull String problemDescription) {
    String name = reference.getName();

    if (StringUtil.isEmptyOrSpaces(name)) return;

    // global() resolves the deferred parts of the inferred type using the project's indexes, so
    // the comparison below sees the final type.
    PhpType functionType = reference.getType().global(holder.getProject());


    // An exact equality test: a type that merely includes void alongside other types does not
    // match, so it is not reported.
    if (!PhpType.VOID.equals(functionType)) return;

    PsiElement parent = reference.getParent();

    if (parent instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)parent;
      PsiElement rightOperand = binaryExpression.getRightOperand();

      // In `$x = $a && foo();` the call is the right operand of a short-circuit operator and the
      // whole expression is used, so it is reported. As the left operand, as in `foo() && $b`, it
      // is not reported.
      if (rightOperand != reference || !PhpLangUtil.isShortCircuitOperator(binaryExpression.getOperationType()) ||
          !PhpCodeInsightUtil.isResultUsed(parent)) {
        return;
      }
    }
    else if (!PhpCodeInsightUtil.isResultUsed(reference)) {
      return;
    }

    holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
  }
}
