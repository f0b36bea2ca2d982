/*
 * Flags every use of PHP's error-suppression operator, such as `@fopen($f)`, by registering a
 * problem on the `@` token with a fixed bundle message.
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

  /**
   * The message text is looked up once, when the class loads.
   */
  public static final String PROBLEM = PhpBundle.message("inspection.usage.of.silence.operator.problem");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        final PsiElement operation = expr.getOperation();
        // Other unary operators such as `!` are ignored, and so is an expression without an
        // operation element.
        if (operation != null && operation.getNode().getElementType() == PhpTokenTypes.opSILENCE) {
          holder.registerProblem(operation, PROBLEM);
        }
      }
    };
  }
}
