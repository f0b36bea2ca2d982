/*
 * Parses a throw statement into a THROW node: the keyword is matched, a required expression is
 * read, and a semicolon is required unless a closing PHP tag ends the statement.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

/**
 * "throw expr;" as THROW.
 */
public final class ThrowStatement {
  private ThrowStatement() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker statement = builder.mark();
    builder.match(PhpTokenTypes.kwTHROW);
    // Unlike return, the expression is mandatory; an empty one raises an error, but the node is
    // still closed.
    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }
    statement.done(PhpElementTypes.THROW);
    return PhpElementTypes.THROW;
  }
}
