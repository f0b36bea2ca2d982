/*
 * Parses one PHP statement by trying, in order, a brace group, a switch out of PHP into HTML, an
 * empty statement, a goto label, a keyword-led statement and finally an expression statement.
 * Keyword statements go to their own parser classes, while const declarations are built here from
 * CONSTANT_PART items. Each attempt either consumes tokens and returns the type it built, or hands
 * over to the next attempt.
 */
package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.parser.parsing.statements.BreakStatement;
import com.jetbrains.php.lang.parser.parsing.statements.ContinueStatement;
import com.jetbrains.php.lang.parser.parsing.statements.DeclareStatement;
import com.jetbrains.php.lang.parser.parsing.statements.DoWhileStatement;
import com.jetbrains.php.lang.parser.parsing.statements.EchoStatement;
import com.jetbrains.php.lang.parser.parsing.statements.ForStatement;
import com.jetbrains.php.lang.parser.parsing.statements.ForeachStatement;
import com.jetbrains.php.lang.parser.parsing.statements.GlobalStatement;
import com.jetbrains.php.lang.parser.parsing.statements.GotoStatement;
import com.jetbrains.php.lang.parser.parsing.statements.IfStatement;
import com.jetbrains.php.lang.parser.parsing.statements.ReturnStatement;
import com.jetbrains.php.lang.parser.parsing.statements.StaticStatement;
import com.jetbrains.php.lang.parser.parsing.statements.SwitchStatement;
import com.jetbrains.php.lang.parser.parsing.statements.ThrowStatement;
import com.jetbrains.php.lang.parser.parsing.statements.TryStatement;
import com.jetbrains.php.lang.parser.parsing.statements.UnsetStatement;
import com.jetbrains.php.lang.parser.parsing.statements.WhileStatement;

public class Statement {
  /**
   * Tokens at which parseHTML takes over: literal HTML text or a closing `?>` tag.
   */
  private static final TokenSet HTML___PHP_CLOSING_TAG = TokenSet.create(PhpTokenTypes.HTML, PhpTokenTypes.PHP_CLOSING_TAG);
  /**
   * Parses one `NAME = expr` item into a CONST node, and returns EMPTY_INPUT without consuming
   * anything unless an identifier comes first. A missing initializer is reported but the node is
   * still closed, so `const A = ;` still yields a CONST.
   */
  private static final ParserPart CONSTANT_PART = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder builder) {
      if (!builder.compare(PhpTokenTypes.IDENTIFIER)) {
        return PhpElementTypes.EMPTY_INPUT;
      }

      PsiBuilder.Marker constant = builder.mark();
      builder.match(PhpTokenTypes.IDENTIFIER);
      builder.match(PhpTokenTypes.opASGN);
      IElementType result = Expression.parse(builder);
      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected("initializer"));
      }
      constant.done(PhpStubElementTypes.CONST);

      return PhpStubElementTypes.CONST;
    }
  };

  /**
   * Returns the type of the node built, or EMPTY_INPUT after a 'statement expected' error when
   * neither a keyword statement nor an expression can start here.
   */
  public static IElementType parse(PhpPsiBuilder builder) {
    //fast parse for inner braces groups
    if (builder.compare(PhpTokenTypes.chLBRACE)) {
      StatementList.parseFast(builder);
      return PhpElementTypes.GROUP_STATEMENT;
    }

    // html code section
    if (parseHTML(builder)) {
      return PhpElementTypes.HTML;
    }

    // empty statement
    if (builder.compare(PhpTokenTypes.opSEMICOLON)) {
      // A lone `;` becomes its own STATEMENT node, so the semicolon is consumed as a complete
      // statement.
      PsiBuilder.Marker statement = builder.mark();
      builder.advanceLexer();
      statement.done(PhpElementTypes.STATEMENT);
      return PhpElementTypes.STATEMENT;
    }

    IElementType result = parseStatementByKeyword(builder);

    if (result == PhpElementTypes.EMPTY_INPUT) {
      PsiBuilder.Marker statement = builder.mark();
      result = Expression.parse(builder);

      if (result != PhpElementTypes.EMPTY_INPUT) {
        // The semicolon is optional before `?>`, so `<?php $a = 1 ?>` parses cleanly.
        if (builder.getTokenType() != PhpTokenTypes.PHP_CLOSING_TAG) {
          builder.match(PhpTokenTypes.opSEMICOLON);
        }
        statement.done(PhpElementTypes.STATEMENT);
      }
      else {
        statement.drop();
        builder.error(PhpBundle.message("parsing.error.statement.expected"));
      }
    }

    return result;
  }

  /**
   * Returns true whenever the current token is HTML or `?>`, even when no HTML node is built, as
   * for `?>` followed directly by `<?php`. For `?>text<?= $x ?>` it eats `?>`, wraps `text` as
   * HTML, eats `<?=` and parses the rest as an ECHO node, while `<?php` is simply consumed.
   */
  public static boolean parseHTML(PhpPsiBuilder builder) {
    if (builder.compare(HTML___PHP_CLOSING_TAG)) {
      builder.compareAndEat(PhpTokenTypes.PHP_CLOSING_TAG);

      PsiBuilder.Marker html = builder.mark();
      if (builder.compareAndEat(PhpTokenTypes.HTML)) {
        html.done(PhpElementTypes.HTML);
      }
      else {
        html.drop();
      }

      if (builder.compare(PhpTokenTypes.PHP_OPENING_TAG)) {
        builder.advanceLexer();
      }
      else if (builder.compareAndEat(PhpTokenTypes.PHP_ECHO_OPENING_TAG)) {
        PsiBuilder.Marker echo = builder.mark();
        EchoStatement.parse(builder, true);
        echo.done(PhpElementTypes.ECHO);
      }
      return true;
    }

    return false;
  }

  private static IElementType parseStatementByKeyword(PhpPsiBuilder builder) {
    // Labels are tried first because `end:` begins with a plain identifier. A failed label attempt
    // is rolled back, so `foo();` still reaches the expression path.
    if (tryToParseLabel(builder)) return PhpElementTypes.GOTO_LABEL;
    else if (!builder.compare(PhpTokenTypes.tsSTATEMENT_FIRST_TOKENS)) return PhpElementTypes.EMPTY_INPUT;

    if (builder.compare(PhpTokenTypes.kwIF)) return IfStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwWHILE)) return WhileStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwDO)) return DoWhileStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwFOR)) return ForStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwSWITCH)) return SwitchStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwBREAK)) return BreakStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwCONTINUE)) return ContinueStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwRETURN)) return ReturnStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwGLOBAL)) return GlobalStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwSTATIC)) return StaticStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwECHO)) return EchoStatement.parse(builder, false);
    else if (builder.compare(PhpTokenTypes.kwUNSET)) return UnsetStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwFOREACH)) return ForeachStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwDECLARE)) return DeclareStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwTRY)) return TryStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwTHROW)) return ThrowStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwGOTO)) return GotoStatement.parse(builder);
    else if (builder.compare(PhpTokenTypes.kwCONST)) return parseConst(builder);
    // the caller then tries to parse it as an expression
    else return PhpElementTypes.EMPTY_INPUT;
  }

  /**
   * Consumes the identifier and the colon only together; an identifier followed by anything else
   * is rolled back and false is returned.
   */
  private static boolean tryToParseLabel(PhpPsiBuilder builder) {
    PsiBuilder.Marker label = builder.mark();

    if (builder.compare(PhpTokenTypes.IDENTIFIER)) {
      builder.advanceLexer();
      if (builder.compareAndEat(PhpTokenTypes.opCOLON)) {
        label.done(PhpElementTypes.GOTO_LABEL);
        return true;
      }
    }

    label.rollbackTo();

    return false;
  }

  private static IElementType parseConst(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwCONST)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    PsiBuilder.Marker constants = builder.mark();

    builder.advanceLexer();

    // The first constant is parsed here and passed as the lead item, with CONSTANT_PART used for
    // the comma-delimited items after it, as in `const A = 1, B = 2;`.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, CONSTANT_PART.parse(builder), CONSTANT_PART, false);

    // As with expression statements, the semicolon may be left out before `?>`.
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }

    constants.done(PhpElementTypes.CONSTANTS);

    return PhpElementTypes.CONSTANTS;
  }
}
