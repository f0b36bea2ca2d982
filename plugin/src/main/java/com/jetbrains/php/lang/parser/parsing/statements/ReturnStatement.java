/*
 * Parses a return statement into a RETURN node: the keyword is matched, an optional value
 * expression is read, and a semicolon is required unless a closing PHP tag ends the statement.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

/**
 * "return [expr];" as RETURN.
 */
public final class ReturnStatement {
  private ReturnStatement() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker statement = builder.mark();
    builder.match(PhpTokenTypes.kwRETURN);
    // the value is optional
    Expression.parse(builder);
    // A closing tag acts as the terminator, so "return ?>" needs no ";".
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }
    statement.done(PhpElementTypes.RETURN);
    return PhpElementTypes.RETURN;
  }
}
