/*
 * Flags each unary expression whose operator token is of type opSILENCE, putting the problem on
 * the operator token with a message from the bundle.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUsageOfSilenceOperatorInspection extends PhpInspection {
  /**
   * The message is looked up once, when the class loads, and every reported problem shares it.
   */
  public static final String PROBLEM = PhpBundle.message("inspection.usage.of.silence.operator.problem");

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        final PsiElement operation = expr.getOperation();
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opSILENCE)) {
          // Only the operator token is highlighted, not its operand, so the mark stays on the
          // operator.
          holder.registerProblem(operation, PROBLEM);
        }
      }
    };
    return visitor;
  }
}
