/*
 * Parses the multiplicative level of PHP expressions by passing this level's operator set and node
 * type to a shared left-associative helper, with parseOperand for operands and
 * parseOperandOrAssignment as the second parser. parseOperand reads a logical-not operand and,
 * when "**" follows, parses the right side through parseOperandOrAssignment, which comes back to
 * parseOperand, so "2 ** 3 ** 2" nests as 2 ** (3 ** 2).
 */
package com.jetbrains.php.lang.parser.parsing.expressions.math;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.BinaryExpressionParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.AssignmentExpression;
import com.jetbrains.php.lang.parser.parsing.expressions.logical.LogicalNotExpression;

/**
 * "*", "/" and "%" as MULTIPLICATIVE_EXPRESSION over the unary operators; "**" binds tighter and
 * groups to the right, also as MULTIPLICATIVE_EXPRESSION.
 */
public final class MultiplicativeExpression {
  /**
   * "**" is absent from this set because parseOperand handles it before the helper sees any
   * operator.
   */
  private static final TokenSet OPERATORS = TokenSet.create(PhpTokenTypes.opMUL, PhpTokenTypes.opDIV, PhpTokenTypes.opREM);

  private MultiplicativeExpression() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, OPERATORS, PhpElementTypes.MULTIPLICATIVE_EXPRESSION,
                                                                    MultiplicativeExpression::parseOperand,
                                                                    MultiplicativeExpression::parseOperandOrAssignment);
  }

  /**
   * AssignmentExpression gets parseOperand as its operand parser, so an assignment here sits over
   * the same operands this level uses.
   */
  private static IElementType parseOperandOrAssignment(PhpPsiBuilder builder) {
    return AssignmentExpression.parseOperandOrAssignment(builder, MultiplicativeExpression::parseOperand);
  }

  private static IElementType parseOperand(PhpPsiBuilder builder) {
    // The marker opens before the left operand so that, when "**" follows, the finished node spans
    // both sides; otherwise it is dropped and the operand's own node stays unwrapped.
    com.intellij.lang.PsiBuilder.Marker power = builder.mark();
    IElementType result = LogicalNotExpression.parse(builder);
    // An empty left operand never takes "**", so a stray "**" is left to the caller.
    if (result != PhpElementTypes.EMPTY_INPUT && builder.compareAndEat(PhpTokenTypes.opEXP)) {
      // For 2 ** 3 ** 4 this call parses 3, sees "**" and closes 3 ** 4 first, then the marker
      // below closes 2 ** (3 ** 4); the right side's result is not checked.
      parseOperandOrAssignment(builder);
      power.done(PhpElementTypes.MULTIPLICATIVE_EXPRESSION);
      return PhpElementTypes.MULTIPLICATIVE_EXPRESSION;
    }
    power.drop();
    return result;
  }
}
