/*
 * Parses 'goto label;' into a GOTO node, and still closes the node after reporting an error when
 * the label identifier is missing.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class GotoStatement {

  public static IElementType parse(PhpPsiBuilder builder) {
    if(!builder.compare(PhpTokenTypes.kwGOTO)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();

    if(! builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
      builder.error(PhpParserErrors.expected("label"));
    }
    // The semicolon may be omitted right before '?>', which also ends a PHP statement.
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }
    marker.done(PhpElementTypes.GOTO);
    return PhpElementTypes.GOTO;
  }
}
