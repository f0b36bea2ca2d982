/*
 * Parses a PHP `static $a = 1, $b;` declaration into a STATIC_STATEMENT node. It returns
 * EMPTY_INPUT and consumes nothing when the current token is not "static", or when "static" is
 * followed by "::". Each variable is parsed by STATIC_VAR_PART through the shared comma-list
 * helper, and a semicolon then ends the statement.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class StaticStatement {

  public static IElementType parse(final PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwSTATIC)) return PhpElementTypes.EMPTY_INPUT;
    final PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();

    // "static::" is a scope resolution, not a static variable declaration
    if (builder.compare(PhpTokenTypes.SCOPE_RESOLUTION)) {
      // rollbackTo rewinds past the consumed "static", so another parser can read it as the start
      // of a scope-resolution expression.
      statement.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    parseStaticVarList(builder);

    // A closing PHP tag also ends a statement, so no semicolon is required before it.
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }

    statement.done(PhpElementTypes.STATIC_STATEMENT);
    return PhpElementTypes.STATIC_STATEMENT;
  }

  private static void parseStaticVarList(final PhpPsiBuilder builder) {
    // The first variable is parsed before the call and passed in as the lead expression.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, STATIC_VAR_PART.parse(builder), STATIC_VAR_PART, false);
  }

  private static final ParserPart STATIC_VAR_PART = new ParserPart() {
    @Override
    public IElementType parse(final PhpPsiBuilder builder) {
      if (!builder.compare(PhpTokenTypes.VARIABLE)) return PhpElementTypes.EMPTY_INPUT;

      final PsiBuilder.Marker var = builder.mark();
      builder.match(PhpTokenTypes.VARIABLE);

      // An optional initializer is parsed inside the same VARIABLE node, so `$a = 1` becomes one
      // child.
      if (builder.compareAndEat(PhpTokenTypes.opASGN)) {
        Expression.parse(builder);
      }

      var.done(PhpStubElementTypes.VARIABLE);

      return PhpStubElementTypes.VARIABLE;
    }
  };

}
