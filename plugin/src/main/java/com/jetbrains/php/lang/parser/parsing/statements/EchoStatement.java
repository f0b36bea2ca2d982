/*
 * Parses an echo statement: one or more comma-separated expressions, then a semicolon that may be
 * omitted before '?>'.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class EchoStatement {

  /**
   * parses 'echo' statement
   */
  public static IElementType parse(PhpPsiBuilder builder, boolean isOpenTag) {
    PsiBuilder.Marker mark = null;
    // With isOpenTag false, the current token is skipped without a check, so the builder must
    // already sit on the statement's leading keyword. With isOpenTag true, nothing is skipped and
    // no ECHO node is built, although ECHO is still returned.
    if(!isOpenTag) {
      mark = builder.mark();
      builder.advanceLexer();
    }
    int c = parseEchoExpressions(builder);
    if(c == 0) {
      builder.error("Expected: expression");
    }
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }
    if(!isOpenTag) {
      mark.done(PhpElementTypes.ECHO);
    }
    return PhpElementTypes.ECHO;
  }

  private static int parseEchoExpressions(PhpPsiBuilder builder) {
    // The first expression is parsed here and passed in as the lead, and parse treats a returned
    // count of zero as no expression.
    return ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PARSER_PART.parse(builder), PARSER_PART, false);
  }

  private static final ParserPart PARSER_PART = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder builder) {
      return Expression.parse(builder);
    }
  };

}
