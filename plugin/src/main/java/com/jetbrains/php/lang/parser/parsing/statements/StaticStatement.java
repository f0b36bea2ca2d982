/*
 * Parses a `static` variable statement such as `static $a = 1, $b;` into a STATIC_STATEMENT node.
 * Each variable becomes an ASSIGNMENT_EXPRESSION wrapping a VARIABLE node, with or without an
 * initializer. When `static` is followed by `::`, nothing is consumed and EMPTY_INPUT is returned,
 * so the input can be parsed as a static member access.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class StaticStatement {

  public static IElementType parse(final PhpPsiBuilder builder) {
    if (builder.compare(PhpTokenTypes.kwSTATIC)) {
      final PsiBuilder.Marker statement = builder.mark();
      builder.advanceLexer();

      // Rolling back restores the `static` token, so another parser can still read it.
      if (builder.compare(PhpTokenTypes.SCOPE_RESOLUTION)) {
        statement.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
      }
      parseStaticVarList(builder);
      // A statement directly followed by a PHP closing tag needs no semicolon; otherwise a
      // semicolon is matched.
      if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
        builder.match(PhpTokenTypes.opSEMICOLON);
      }
      statement.done(PhpElementTypes.STATIC_STATEMENT);
      return PhpElementTypes.STATIC_STATEMENT;
    }
    return PhpElementTypes.EMPTY_INPUT;
  }

  /**
   * Parses a comma-separated list of static variables, each with an optional initializer.
   **/
  private static void parseStaticVarList(final PhpPsiBuilder builder) {
    // The first variable is parsed here and passed as the lead expression. The helper then parses
    // the remaining comma-separated entries with STATIC_VAR_PART.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, STATIC_VAR_PART.parse(builder), STATIC_VAR_PART, false);
  }

  private static final ParserPart STATIC_VAR_PART = new ParserPart() {
    public IElementType parse(final PhpPsiBuilder builder) {
      // Consumes nothing when not at a variable, so the list helper can tell that the entry is
      // missing.
      if (!builder.compare(PhpTokenTypes.VARIABLE)) {
        return PhpElementTypes.EMPTY_INPUT;
      }
      // The outer marker spans the whole entry and the inner one only the variable token. A bare
      // `$b` is still wrapped as ASSIGNMENT_EXPRESSION.
      final PsiBuilder.Marker asgn = builder.mark();
      final PsiBuilder.Marker var = builder.mark();
      builder.match(PhpTokenTypes.VARIABLE);
      var.done(PhpStubElementTypes.VARIABLE);
      if (builder.compareAndEat(PhpTokenTypes.opASGN)) {
        IElementType result = Expression.parse(builder);
        // For `static $a = ;` an error is recorded, but the entry node is still completed.
        if (result == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.expected("expression"));
        }
      }
      asgn.done(PhpElementTypes.ASSIGNMENT_EXPRESSION);
      return PhpElementTypes.ASSIGNMENT_EXPRESSION;
    }
  };
}
