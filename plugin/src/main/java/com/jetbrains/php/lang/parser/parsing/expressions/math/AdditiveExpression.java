/*
 * Parses chains of + and - by passing the shared binary helper the operator set, the node type and
 * two operand parsers: multiplicative expressions as the tighter-binding level, and subParse,
 * which also accepts an assignment without priority.
 */
package com.jetbrains.php.lang.parser.parsing.expressions.math;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.BinaryExpressionParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.AssignmentExpression;

import java.util.function.Function;

/**
 * Additive expressions ({@code +}, {@code -}).
 */
public final class AdditiveExpression {

  private static final TokenSet ADDITIVE_OPERATORS = TokenSet.create(
    PhpTokenTypes.opPLUS,
    PhpTokenTypes.opMINUS
  );

  /**
   * Operand parser one precedence level down, so in 1 + 2 * 3 the product is parsed as a single
   * operand.
   */
  private static final Function<PhpPsiBuilder, IElementType> RIGHT_PART_PARSER = MultiplicativeExpression::parse;

  public static IElementType parse(PhpPsiBuilder builder) {
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder,
                                                                    ADDITIVE_OPERATORS,
                                                                    PhpElementTypes.ADDITIVE_EXPRESSION,
                                                                    RIGHT_PART_PARSER,
                                                                    AdditiveExpression::subParse);
  }

  /**
   * Passed to the helper alongside RIGHT_PART_PARSER. It tries an assignment without priority
   * first, then falls back to a multiplicative expression. If both are empty, it reports an
   * expected-expression error and returns EMPTY_INPUT.
   */
  private static IElementType subParse(PhpPsiBuilder builder) {
    IElementType result = AssignmentExpression.parseWithoutPriority(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      result = RIGHT_PART_PARSER.apply(builder);
    }
    if (result == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    return result;
  }
}
