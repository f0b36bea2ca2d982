/*
 * Parses a PHP unset statement into one UNSET node that covers the keyword, a parenthesised
 * comma-separated list of writable expressions and the closing semicolon. If the current token is
 * not the unset keyword, it consumes nothing and returns EMPTY_INPUT.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.PrimaryExpression;

public class UnsetStatement {

  public static IElementType parse(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwUNSET)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    // The marker is placed before the keyword is consumed, so the UNSET node includes the keyword.
    PsiBuilder.Marker unset = builder.mark();
    builder.advanceLexer();

    builder.match(PhpTokenTypes.chLPAREN);
    parseUnsetVariables(builder);
    builder.match(PhpTokenTypes.chRPAREN);
    // A PHP closing tag can stand in for the semicolon; it is not consumed here and stays for the
    // caller.
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }

    unset.done(PhpElementTypes.UNSET);
    return PhpElementTypes.UNSET;
  }

  private static void parseUnsetVariables(PhpPsiBuilder builder) {
    final ParserPart variable = new PrimaryExpression.WritableParserPart();
    // a comma may follow the last argument
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, variable.parse(builder), variable, true);
  }

}
