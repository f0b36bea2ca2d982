/*
 * Parses the word operators as three left-associative levels built by
 * BinaryExpressionParsingHelper. parse reads "or" between parseXor operands, parseXor reads "xor"
 * between parseAnd operands, and parseAnd reads "and" between parseOperand operands. So "$x or $y
 * and $z" gives an "and" node for $y and $z inside an "or" node whose other operand is $x.
 */
package com.jetbrains.php.lang.parser.parsing.expressions.logical;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.BinaryExpressionParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.AssignmentExpression;
import com.jetbrains.php.lang.parser.parsing.expressions.PrintExpression;

/**
 * The loosest binding operators, the word forms "or", "xor" and "and" (in that order from loosest),
 * each level as LITERAL_LOGICAL_EXPRESSION over the next; their operands are assignments or print.
 */
public final class LiteralOrExpression {
  private LiteralOrExpression() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    // The same parser is passed for both operand positions; unlike the tighter levels, no
    // assignment wrapping is added, since parseOperand already goes through
    // AssignmentExpression.parse.
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, TokenSet.create(PhpTokenTypes.opLIT_OR),
                                                                    PhpElementTypes.LITERAL_LOGICAL_EXPRESSION,
                                                                    LiteralOrExpression::parseXor, LiteralOrExpression::parseXor);
  }

  private static IElementType parseXor(PhpPsiBuilder builder) {
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, TokenSet.create(PhpTokenTypes.opLIT_XOR),
                                                                    PhpElementTypes.LITERAL_LOGICAL_EXPRESSION,
                                                                    LiteralOrExpression::parseAnd, LiteralOrExpression::parseAnd);
  }

  private static IElementType parseAnd(PhpPsiBuilder builder) {
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, TokenSet.create(PhpTokenTypes.opLIT_AND),
                                                                    PhpElementTypes.LITERAL_LOGICAL_EXPRESSION,
                                                                    LiteralOrExpression::parseOperand, LiteralOrExpression::parseOperand);
  }

  private static IElementType parseOperand(PhpPsiBuilder builder) {
    // print is tested before AssignmentExpression.parse, so in "$a and print $b" the print
    // expression is the right operand of "and".
    if (builder.compare(PhpTokenTypes.kwPRINT)) {
      return PrintExpression.parse(builder);
    }
    return AssignmentExpression.parse(builder);
  }
}
