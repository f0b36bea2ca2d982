/*
 * Parses a declare statement into one DECLARE node, wrapping each name=value pair in its own
 * DECLARE_DIRECTIVE. After ")" the next token picks one of three endings: ":" with statements up
 * to enddeclare, a bare ";", or a single governed statement.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Statement;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

/**
 * "declare(name=value, ...)" with a DECLARE_DIRECTIVE per directive, followed by ";", a statement,
 * or ": ... enddeclare;", as DECLARE.
 */
public final class DeclareStatement {
  private DeclareStatement() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker statement = builder.mark();
    builder.match(PhpTokenTypes.kwDECLARE);
    builder.match(PhpTokenTypes.chLPAREN);
    // A do-while loop, so at least one directive is parsed even when ")" follows at once;
    // "declare()" gives one directive node holding errors.
    do {
      PsiBuilder.Marker directive = builder.mark();
      builder.match(PhpTokenTypes.IDENTIFIER);
      builder.match(PhpTokenTypes.opASGN);
      // A missing value raises an error, but the directive node still closes so the comma loop can
      // go on.
      if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      directive.done(PhpElementTypes.DECLARE_DIRECTIVE);
    }
    while (builder.compareAndEat(PhpTokenTypes.opCOMMA));
    builder.match(PhpTokenTypes.chRPAREN);
    if (builder.compareAndEat(PhpTokenTypes.opCOLON)) {
      // The statement list stops at enddeclare, which is then required, followed by ";" unless a
      // closing tag comes next.
      StatementList.parse(builder, PhpTokenTypes.kwENDDECLARE);
      builder.match(PhpTokenTypes.kwENDDECLARE);
      if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
        builder.match(PhpTokenTypes.opSEMICOLON);
      }
    }
    else if (!builder.compareAndEat(PhpTokenTypes.opSEMICOLON)) {
      Statement.parse(builder);
    }
    statement.done(PhpElementTypes.DECLARE);
    return PhpElementTypes.DECLARE;
  }
}
