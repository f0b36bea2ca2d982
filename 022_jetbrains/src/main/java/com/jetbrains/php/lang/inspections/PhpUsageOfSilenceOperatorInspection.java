/*
 * Flags each use of PHP's error-suppression operator: the returned visitor inspects every unary
 * expression and registers a problem when its operator token is the silence operator.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUsageOfSilenceOperatorInspection extends PhpInspection {
  public static final String PROBLEM = PhpBundle.message("inspection.usage.of.silence.operator.problem");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        PsiElement operation = expr.getOperation();
        // The operator may be null, so it is checked before its node type is compared; the problem
        // is anchored on the operator token alone rather than the whole expression.
        if (operation != null && operation.getNode().getElementType() == PhpTokenTypes.opSILENCE) {
          holder.registerProblem(operation, PROBLEM);
        }
      }
    };

    return visitor;
  }
}
