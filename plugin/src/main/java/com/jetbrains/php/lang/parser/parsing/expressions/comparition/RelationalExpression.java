/*
 * Parses one ordering comparison: a pipe-level left operand, then at most one operator from
 * tsCOMPARE_ORDER_OPS and a right operand, all wrapped in a single RELATIONAL_EXPRESSION node.
 */
package com.jetbrains.php.lang.parser.parsing.expressions.comparition;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.AssignmentExpression;
import com.jetbrains.php.lang.parser.parsing.expressions.PipeExpression;

/**
 * Parses ordering comparisons (a single operator, no chaining).
 */
public final class RelationalExpression {

  public static IElementType parse(PhpPsiBuilder builder) {
    // Opened before the left operand so that, when an operator follows, the finished node spans
    // the left operand, the operator and the right operand.
    PsiBuilder.Marker emptyMark = builder.mark();
    IElementType result = PipeExpression.parse(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      emptyMark.drop();
      return result;
    }

    if (builder.compareAndEat(PhpTokenTypes.tsCOMPARE_ORDER_OPS)) {
      // right operand may be an assignment without priority
      result = AssignmentExpression.parseWithoutPriority(builder);
      // Falls back to a pipe-level operand; there is no loop, so in a < b < c the second operator
      // is not consumed here.
      if (result == PhpElementTypes.EMPTY_INPUT) {
        result = PipeExpression.parse(builder);
      }
      // The node is still closed after this error, so an input like a < yields a
      // RELATIONAL_EXPRESSION with an expected-expression error inside.
      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      emptyMark.done(PhpElementTypes.RELATIONAL_EXPRESSION);

      return PhpElementTypes.RELATIONAL_EXPRESSION;
    }
    emptyMark.drop();
    return result;
  }
}
