/*
 * Reports calls to functions and methods whose resolved type is exactly void when their result is
 * used. Function calls and method references both go through analyzeCall and differ only in the
 * message key. The call's parent decides how use is judged: a short-circuit right operand defers
 * to the whole expression, any other binary position always counts, and every other parent is
 * checked directly.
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
   * These are bundle keys, not texts; analyzeCall resolves them with PhpBundle.message, passing
   * the call name as the argument.
   */
  public static final String PROBLEM_1_DESCRIPTION = "inspection.void.function.result.used.problem1";
  public static final String PROBLEM_2_DESCRIPTION = "inspection.void.function.result.used.problem2";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        analyzeCall(reference, holder, PROBLEM_1_DESCRIPTION);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method references directly under a trait use rule, such as `A::foo insteadof B`, name
        // methods rather than call them, so they are skipped.
        if (reference.getParent().getNode().getElementType() == PhpStubElementTypes.TRAIT_USE_RULE) {
          return;
        }
        analyzeCall(reference, holder, PROBLEM_2_DESCRIPTION);
      }
    };
  }

  private static void analyzeCall(@NotNull FunctionReference reference, @NotNull ProblemsHolder holder, @NotNull String problemDescription) {
    final String name = reference.getName();
    // Calls with an empty or blank name are skipped, since the message needs the name.
    if (StringUtil.isEmptyOrSpaces(name)) {
      return;
    }

    // The type is globally resolved against the project before the comparison.
    final PhpType functionType = reference.getType().global(holder.getProject());
    // Only a type equal to void qualifies, so a call typed void|int is not reported.
    if (PhpType.equals(functionType, PhpType.VOID)) {
      final PsiElement parent = reference.getParent();
      if (parent instanceof BinaryExpression) {
        BinaryExpression binaryExpression = (BinaryExpression) parent;

        // A void call on the left of a binary expression, or as an operand of any other operator,
        // always has its result used.
        final PsiElement operation = binaryExpression.getOperation();
        // For `$ok || logIt()`, the void call is the right operand of a short-circuit operator, so
        // it is reported for `$r = $ok || logIt();` but not for the bare statement `$ok ||
        // logIt();`.
        if (binaryExpression.getRightOperand() == reference && operation != null &&
            PhpLangUtil.isShortCircuitOperator(operation.getNode().getElementType())) {
          if (PhpCodeInsightUtil.isResultUsed(parent)) {
            holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
          }
        } else {
          holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
        }
      } else {
        // Any other parent, such as an assignment or an argument list, is reported when the call's
        // own result is used.
        if (PhpCodeInsightUtil.isResultUsed(reference)) {
          holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
        }
      }
    }
  }
}
