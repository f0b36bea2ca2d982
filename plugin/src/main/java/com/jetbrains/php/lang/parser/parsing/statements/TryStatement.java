/*
 * Parses try/catch/finally into a TRY node. parse consumes "try" and its braced block, then
 * parseCatchClauses counts the CATCH nodes, and an optional FINALLY node follows. An error is
 * reported only when neither a catch nor a finally follows. Each catch clause takes one or more
 * class references joined by "|", an optional variable, and a braced block.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;

public class TryStatement {

  public static IElementType parse(final PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwTRY)) return PhpElementTypes.EMPTY_INPUT;

    final PsiBuilder.Marker statement = builder.mark();

    builder.advanceLexer();

    // The block is parsed only when "{" is next; otherwise the missing brace is matched and
    // parsing moves on to the catch clauses.
    if (builder.compare(PhpTokenTypes.chLBRACE)) {
      StatementList.parse(builder, TokenSet.EMPTY);
    } else {
      builder.match(PhpTokenTypes.chLBRACE);
    }

    int catchCount = parseCatchClauses(builder);
    // The finally marker is opened before the keyword is checked and dropped when the keyword is
    // absent. Because of this, the FINALLY node spans only "finally" and its block.
    final PsiBuilder.Marker _finally = builder.mark();

    if (builder.compareAndEat(PhpTokenTypes.kwFINALLY)) {
      if (builder.compare(PhpTokenTypes.chLBRACE)) {
        StatementList.parse(builder, TokenSet.EMPTY);
      } else {
        builder.error(PhpParserErrors.expected("{"));
      }
      _finally.done(PhpElementTypes.FINALLY);
    } else {
      _finally.drop();
      // For a bare `try {}`, with no catches and no finally, one error naming both keywords is
      // attached.
      if (catchCount == 0) {
        // try-catch or try-finally or try-catch-finally
        builder.error(PhpParserErrors.expected(TokenSet.create(PhpTokenTypes.kwCATCH, PhpTokenTypes.kwFINALLY)));
      }
    }

    statement.done(PhpElementTypes.TRY);
    return PhpElementTypes.TRY;
  }

  private static int parseCatchClauses(final PhpPsiBuilder builder) {
    int i = 0;
    // Counting stops at the first token that is not "catch"; the caller only compares the count
    // with zero.
    while (parseCatchClause(builder) != PhpElementTypes.EMPTY_INPUT) {
      i++;
    }
    return i;
  }

  private static IElementType parseCatchClause(final PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwCATCH)) return PhpElementTypes.EMPTY_INPUT;

    final PsiBuilder.Marker catchClause = builder.mark();
    builder.advanceLexer();
    builder.match(PhpTokenTypes.chLPAREN);

    // one class or several joined by "|"
    do {
      // For `catch (A | B $e)`, A and then B are parsed. A missing class after "|" gets its own
      // error.
      if (ClassReference.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected("exception class"));
      }
    }
    while (builder.compareAndEat(PhpTokenTypes.opBIT_OR));

    // The caught variable may be left out (PHP 8), as in catch (E).
    if (builder.compare(PhpTokenTypes.VARIABLE)) {
      final PsiBuilder.Marker variable = builder.mark();
      builder.advanceLexer();
      variable.done(PhpStubElementTypes.VARIABLE);
    }
    builder.match(PhpTokenTypes.chRPAREN);

    // A missing brace is reported, but the CATCH node is still completed so later clauses can be
    // parsed.
    if (builder.compare(PhpTokenTypes.chLBRACE)) {
      StatementList.parse(builder, TokenSet.EMPTY);
    } else {
      builder.error(PhpParserErrors.expected("{"));
    }

    catchClause.done(PhpElementTypes.CATCH);
    return PhpElementTypes.CATCH;
  }
}
