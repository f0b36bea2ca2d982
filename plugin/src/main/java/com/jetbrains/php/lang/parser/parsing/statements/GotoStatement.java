/*
 * Parses a PHP goto statement: it marks the start, eats the goto keyword, expects a label
 * identifier, then a semicolon unless a closing tag follows, and closes the marker as a GOTO node.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public final class GotoStatement {
  public static IElementType parse(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwGOTO)) {
      // No tokens are consumed, so callers can try other statement kinds.
      return PhpElementTypes.EMPTY_INPUT;
    }

    PsiBuilder.Marker result = builder.mark();
    builder.advanceLexer();

    if (!builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
      // A missing label is reported but parsing still finishes the node.
      builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("label1")));
    }
    // A closing PHP tag ends the statement, so no semicolon is required before it.
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }

    result.done(PhpElementTypes.GOTO);
    return PhpElementTypes.GOTO;
  }
}
