/*
 * Parses an if statement into one IF node. The condition is read with parseCondition, and then the
 * token after it picks the form: ":" selects the alternative form, anything else the statement
 * form. Both forms loop over elseif branches as ELSE_IF children and then take at most one ELSE
 * child, each wrapped in its own marker.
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

/**
 * "if (cond) stmt [elseif (cond) stmt]* [else stmt]" as IF with ELSE_IF and ELSE children, and the
 * alternative form "if (cond): ... elseif (cond): ... else: ... endif;".
 */
public final class IfStatement {
  /**
   * In the colon form each branch's statement list stops at elseif, else or endif, so the loops
   * below find the next branch keyword.
   */
  private static final TokenSet ALT_STOPS = TokenSet.create(PhpTokenTypes.kwELSEIF, PhpTokenTypes.kwELSE, PhpTokenTypes.kwENDIF);

  private IfStatement() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker statement = builder.mark();
    builder.match(PhpTokenTypes.kwIF);
    parseCondition(builder);
    if (builder.compareAndEat(PhpTokenTypes.opCOLON)) {
      StatementList.parse(builder, ALT_STOPS);
      while (builder.compare(PhpTokenTypes.kwELSEIF)) {
        PsiBuilder.Marker elseIf = builder.mark();
        builder.advanceLexer();
        parseCondition(builder);
        builder.match(PhpTokenTypes.opCOLON);
        StatementList.parse(builder, ALT_STOPS);
        elseIf.done(PhpElementTypes.ELSE_IF);
      }
      if (builder.compare(PhpTokenTypes.kwELSE)) {
        PsiBuilder.Marker elseBranch = builder.mark();
        builder.advanceLexer();
        // In the colon form else must be followed by ":".
        builder.match(PhpTokenTypes.opCOLON);
        StatementList.parse(builder, ALT_STOPS);
        elseBranch.done(PhpElementTypes.ELSE);
      }
      // endif is required, then ";" unless a closing tag comes next.
      builder.match(PhpTokenTypes.kwENDIF);
      if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
        builder.match(PhpTokenTypes.opSEMICOLON);
      }
    }
    else {
      Statement.parse(builder);
      // && binds tighter than ||, so the loop also runs for else followed by if: "else if ($b) x;"
      // becomes one ELSE_IF rather than an ELSE holding a nested IF.
      while (builder.compare(PhpTokenTypes.kwELSEIF) ||
             builder.compare(PhpTokenTypes.kwELSE) && builder.lookAhead() == PhpTokenTypes.kwIF) {
        PsiBuilder.Marker elseIf = builder.mark();
        // "else if" is read as one elseif
        builder.compareAndEat(PhpTokenTypes.kwELSE);
        // Eats the if or elseif keyword, whichever is now current.
        builder.advanceLexer();
        parseCondition(builder);
        Statement.parse(builder);
        elseIf.done(PhpElementTypes.ELSE_IF);
      }
      // An else here is not followed by if, since the loop above would have taken it, so it
      // becomes the plain ELSE branch.
      if (builder.compare(PhpTokenTypes.kwELSE)) {
        PsiBuilder.Marker elseBranch = builder.mark();
        builder.advanceLexer();
        Statement.parse(builder);
        elseBranch.done(PhpElementTypes.ELSE);
      }
    }
    statement.done(PhpElementTypes.IF);
    return PhpElementTypes.IF;
  }

  private static void parseCondition(PhpPsiBuilder builder) {
    builder.match(PhpTokenTypes.chLPAREN);
    // An empty condition raises an error, but ")" is still matched so parsing continues.
    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    builder.match(PhpTokenTypes.chRPAREN);
  }
}
