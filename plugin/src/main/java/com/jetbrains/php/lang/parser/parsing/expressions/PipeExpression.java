/*
 * Parses concatenation and shifts as two left-associative levels built with
 * BinaryExpressionParsingHelper. The operands of "." are read by parseShift, and those of the
 * shift operators by AdditiveExpression.parse, so shifts bind tighter than "." at this point. For
 * example, "$a . $b << 2" is a CONCATENATION_EXPRESSION whose right side is a SHIFT_EXPRESSION.
 */
package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.BinaryExpressionParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.math.AdditiveExpression;

/**
 * The operands of the ordering comparisons: concatenation with "." (CONCATENATION_EXPRESSION)
 * over the shifts "<<" and ">>" (SHIFT_EXPRESSION) over the additive operators.
 */
public final class PipeExpression {
  private PipeExpression() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    // The two operand parsers differ only in that the second goes through
    // AssignmentExpression.parseOperandOrAssignment. parseEquality in the bitwise level does the
    // same for the operand after its operator.
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, TokenSet.create(PhpTokenTypes.opCONCAT),
                                                                    PhpElementTypes.CONCATENATION_EXPRESSION,
                                                                    PipeExpression::parseShift,
                                                                    b -> AssignmentExpression.parseOperandOrAssignment(b, PipeExpression::parseShift));
  }

  private static IElementType parseShift(PhpPsiBuilder builder) {
    // Same shape one level down, with operators from tsSHIFT_OPS and operands from the additive
    // level.
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, PhpTokenTypes.tsSHIFT_OPS,
                                                                    PhpElementTypes.SHIFT_EXPRESSION,
                                                                    AdditiveExpression::parse,
                                                                    b -> AssignmentExpression.parseOperandOrAssignment(b, AdditiveExpression::parse));
  }
}
