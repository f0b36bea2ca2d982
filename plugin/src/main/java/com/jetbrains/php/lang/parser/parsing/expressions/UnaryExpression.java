package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

/**
 * Unary expressions: the operators that increment or decrement their operand.
 */
public final class UnaryExpression {
  public static final TokenSet INC_DEC_OPERATORS = TokenSet.create(PhpTokenTypes.opINCREMENT, PhpTokenTypes.opDECREMENT);

  private UnaryExpression() {
  }
}
