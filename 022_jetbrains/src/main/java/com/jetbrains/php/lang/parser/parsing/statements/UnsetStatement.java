/*
 * Parses `unset(...)` into an UNSET node, and returns EMPTY_INPUT without consuming input when the
 * current token is not "unset". The arguments form a comma-separated list parsed with the isset
 * variable part parser from PrimaryExpression. The trailing semicolon is skipped before a closing
 * PHP tag.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.PrimaryExpression;

public class UnsetStatement {

  public static IElementType parse(final PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwUNSET)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    final PsiBuilder.Marker unset = builder.mark();
    builder.advanceLexer();

    builder.match(PhpTokenTypes.chLPAREN);
    parseUnsetVariables(builder);
    builder.match(PhpTokenTypes.chRPAREN);

    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }

    unset.done(PhpElementTypes.UNSET);
    return PhpElementTypes.UNSET;
  }

  private static void parseUnsetVariables(final PhpPsiBuilder builder) {
    // The first argument is parsed up front and passed as the lead expression; the helper then
    // takes further comma-separated arguments with the same part parser.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PrimaryExpression.ISSET_VARIABLE_PARSER_PART.parse(builder),
                                                                PrimaryExpression.ISSET_VARIABLE_PARSER_PART, false);
  }
}
