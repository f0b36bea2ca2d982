/*
 * Parses a logical negation: a '!' followed by an operand parsed by this same method, built as an
 * INFIX_EXPRESSION node; without '!' it delegates to assignment parsing, then to instanceof
 * parsing.
 */
package com.jetbrains.php.lang.parser.parsing.expressions.logical;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.AssignmentExpression;
import com.jetbrains.php.lang.parser.parsing.expressions.InstanceofExpression;

public class LogicalNotExpression {
  public static IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    if (builder.compareAndEat(PhpTokenTypes.opNOT)) {
      // Recursion lets negations stack, so !!$a gives one node nested in another; a missing
      // operand records an error, but the node is still completed.
      if (parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error("Expected: expression");
      }

      marker.done(PhpElementTypes.INFIX_EXPRESSION);
      return PhpElementTypes.INFIX_EXPRESSION;
    }
    else {
      marker.drop();
      IElementType result = AssignmentExpression.parseWithoutPriority(builder);
      if (result == PhpElementTypes.EMPTY_INPUT) {
        result = InstanceofExpression.parse(builder);
      }

      return result;
    }
  }
}
