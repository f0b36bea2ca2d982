/*
 * Parses a PHP switch statement into a SWITCH node whose children are CASE and CASE_DEFAULT nodes.
 * parse consumes "switch" and the parenthesized subject, then parseSwitchCaseList picks the body
 * form: braces, or the colon form ending in "endswitch". parseCaseList calls parseCase repeatedly
 * until that form's closing token. Each case body is a statement list that stops at the next case,
 * the next default, or the closing token.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Statement;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class SwitchStatement {

  /**
   * After `case expr` or `default`, either a colon or a semicolon is accepted as the separator.
   */
  private static final TokenSet COLON___SEMICOLON = TokenSet.create(PhpTokenTypes.opCOLON, PhpTokenTypes.opSEMICOLON);
  /**
   * Stops for case bodies in the braced form. In `case 1: a(); case 2:`, the first body ends at
   * the second "case".
   */
  private static final TokenSet BRACED_STOPS = TokenSet.create(PhpTokenTypes.chRBRACE, PhpTokenTypes.kwCASE, PhpTokenTypes.kwDEFAULT);
  /**
   * Stops for case bodies in the colon form, where "endswitch" rather than "}" closes the list.
   */
  private static final TokenSet OLD_STOPS = TokenSet.create(PhpTokenTypes.kwENDSWITCH, PhpTokenTypes.kwCASE, PhpTokenTypes.kwDEFAULT);

  public static IElementType parse(final PhpPsiBuilder builder) {
    final PsiBuilder.Marker statement = builder.mark();

    // The marker is dropped rather than completed, so no empty SWITCH node is left when the
    // keyword is absent.
    if (!builder.compareAndEat(PhpTokenTypes.kwSWITCH)) {
      statement.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }

    builder.match(PhpTokenTypes.chLPAREN);

    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error("Expected: expression");
    }

    builder.match(PhpTokenTypes.chRPAREN);
    parseSwitchCaseList(builder);

    statement.done(PhpElementTypes.SWITCH);
    return PhpElementTypes.SWITCH;
  }

  private static void parseSwitchCaseList(final PhpPsiBuilder builder) {
    if (builder.compareAndEat(PhpTokenTypes.opCOLON)) {
      // In the colon form, one semicolon directly after the colon is skipped as well.
      builder.compareAndEat(PhpTokenTypes.opSEMICOLON);
      parseCaseList(builder, false);
      builder.match(PhpTokenTypes.kwENDSWITCH);
      if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
        builder.match(PhpTokenTypes.opSEMICOLON);
      }
    }
    else if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
      // An optional semicolon directly after the brace is consumed before the first case.
      builder.compareAndEat(PhpTokenTypes.opSEMICOLON);
      parseCaseList(builder, true);
      builder.match(PhpTokenTypes.chRBRACE);
    }
    else builder.match(PhpTokenTypes.chLBRACE);
  }

  private static void parseCaseList(final PhpPsiBuilder builder, boolean braced) {
    // The loop also stops at end of input; the closing token itself is left for
    // parseSwitchCaseList to match.
    while (!builder.eof() && (braced ? !builder.compare(PhpTokenTypes.chRBRACE) : !builder.compare(PhpTokenTypes.kwENDSWITCH))) {
      final IElementType result = parseCase(builder, braced);

      // A token that starts neither a case nor a default is reported and then skipped. Advancing
      // keeps the loop from retrying the same token forever.
      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
        builder.advanceLexer();
      }
    }
  }

  private static IElementType parseCase(final PhpPsiBuilder builder, boolean braced) {
    final TokenSet whereToStop = braced ? BRACED_STOPS : OLD_STOPS;

    // Inline HTML is parsed before the case marker is opened, so it does not become part of the
    // case node.
    Statement.parseHTML(builder);

    final PsiBuilder.Marker caseMarker = builder.mark();

    if (builder.compareAndEat(PhpTokenTypes.kwDEFAULT)) {
      builder.match(COLON___SEMICOLON);
      StatementList.parse(builder, whereToStop);
      caseMarker.done(PhpElementTypes.CASE_DEFAULT);
      return PhpElementTypes.CASE_DEFAULT;
    }

    if (builder.compareAndEat(PhpTokenTypes.kwCASE)) {
      final IElementType result = Expression.parse(builder);

      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error("Expected: expression");
      }

      builder.match(COLON___SEMICOLON);
      StatementList.parse(builder, whereToStop);
      caseMarker.done(PhpElementTypes.CASE);
      return PhpElementTypes.CASE;
    }

    // Dropping the marker keeps the node tree unchanged, so the caller can report the unexpected
    // token.
    caseMarker.drop();
    return PhpElementTypes.EMPTY_INPUT;
  }
}
