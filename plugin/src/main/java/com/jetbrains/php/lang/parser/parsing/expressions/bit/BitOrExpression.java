/*
 * Parses the bitwise and equality levels. parse reads "|" between parseXor operands, parseXor
 * reads "^" between parseAnd operands, and parseAnd reads "&" between parseEquality operands; each
 * is a left-associative level built by BinaryExpressionParsingHelper. So "$a | $b ^ $c & $d" nests
 * as $a | ($b ^ ($c & $d)), with three BIT_EXPRESSION nodes. parseEquality reads a
 * RelationalExpression on each side of at most one equality operator.
 */
package com.jetbrains.php.lang.parser.parsing.expressions.bit;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.BinaryExpressionParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.AssignmentExpression;
import com.jetbrains.php.lang.parser.parsing.expressions.comparition.RelationalExpression;

/**
 * The bitwise operators "|", "^" and "&" (from loosest), each level as BIT_EXPRESSION, over the
 * equality comparisons (==, !=, ===, !==, <=>), which take a single operator as RELATIONAL_EXPRESSION.
 */
public final class BitOrExpression {
  private BitOrExpression() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    // As in the other levels, the second operand parser wraps the first in
    // AssignmentExpression.parseOperandOrAssignment, the same wrapping parseEquality applies after
    // its operator.
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, TokenSet.create(PhpTokenTypes.opBIT_OR),
                                                                    PhpElementTypes.BIT_EXPRESSION,
                                                                    BitOrExpression::parseXor,
                                                                    b -> AssignmentExpression.parseOperandOrAssignment(b, BitOrExpression::parseXor));
  }

  private static IElementType parseXor(PhpPsiBuilder builder) {
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, TokenSet.create(PhpTokenTypes.opBIT_XOR),
                                                                    PhpElementTypes.BIT_EXPRESSION,
                                                                    BitOrExpression::parseAnd,
                                                                    b -> AssignmentExpression.parseOperandOrAssignment(b, BitOrExpression::parseAnd));
  }

  private static IElementType parseAnd(PhpPsiBuilder builder) {
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, TokenSet.create(PhpTokenTypes.opBIT_AND),
                                                                    PhpElementTypes.BIT_EXPRESSION,
                                                                    BitOrExpression::parseEquality,
                                                                    b -> AssignmentExpression.parseOperandOrAssignment(b, BitOrExpression::parseEquality));
  }

  private static IElementType parseEquality(PhpPsiBuilder builder) {
    // Opened before the left operand so the comparison node can enclose it.
    PsiBuilder.Marker equality = builder.mark();
    IElementType result = RelationalExpression.parse(builder);
    // Only one operator from tsCOMPARE_EQUALITY_OPS is eaten per call: "$a == $b" builds one
    // RELATIONAL_EXPRESSION, and a second "==" after $b is not consumed at this level.
    if (result != PhpElementTypes.EMPTY_INPUT && builder.compareAndEat(PhpTokenTypes.tsCOMPARE_EQUALITY_OPS)) {
      // The right operand is read through parseOperandOrAssignment over the relational level, and
      // the node then closes over both sides.
      AssignmentExpression.parseOperandOrAssignment(builder, RelationalExpression::parse);
      equality.done(PhpElementTypes.RELATIONAL_EXPRESSION);
      return PhpElementTypes.RELATIONAL_EXPRESSION;
    }
    // With no equality operator after the operand, the marker is dropped and the relational
    // level's own node stands unchanged.
    equality.drop();
    return result;
  }
}
