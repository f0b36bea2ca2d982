package com.jetbrains.php.refactoring.move.constant;

import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import org.jetbrains.annotations.NotNull;

/**
 * Moves constants declared in a file ("const A = 1;").
 */
public class PhpMoveFileConstantProcessor {
  /**
   * Removes the constant from its "const" statement with the comma before it; the statement goes too when the
   * constant was its only one.
   */
  public static void deleteOriginalConstantDeclaration(@NotNull Constant constant) {
    PhpCodeEditUtil.removeStatementWithDelivery(constant, PhpTokenTypes.opCOMMA);
  }
}
