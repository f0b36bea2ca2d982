package com.jetbrains.php.lang.inspections.codeStyle;

import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers of the inspection on isset calls joined by &&.
 */
public final class PhpCombineMultipleIssetCallsIntoOneInspection {
  private PhpCombineMultipleIssetCallsIntoOneInspection() {
  }

  /**
   * Whether the && expression is not itself an operand of an enclosing &&, so a chain is seen once.
   */
  public static boolean isTopmostLogicalAndExpression(@NotNull BinaryExpression expression) {
    return !(expression.getParent() instanceof BinaryExpression parent && parent.getOperationType() == PhpTokenTypes.opAND);
  }
}
