/*
 * Parses a for loop into a FOR node: '(' and three clauses separated by ';', then ')', then a
 * body. The body is either one statement or, after ':', a statement list closed by 'endfor'. Each
 * clause is a comma-separated expression list whose result is not checked, so an empty clause
 * raises no error here.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Statement;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class ForStatement {

  private static final ParserPart PART = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder builder) {
      return Expression.parse(builder);
    }
  };

  public static IElementType parse(PhpPsiBuilder builder) {
    // The marker is opened before the keyword check so that the FOR node spans 'for'. It is
    // dropped when the keyword is absent.
    PsiBuilder.Marker mark = builder.mark();
    if (!builder.compareAndEat(PhpTokenTypes.kwFOR)) {
      mark.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }
    builder.match(PhpTokenTypes.chLPAREN);
    parseForExpression(builder);
    builder.match(PhpTokenTypes.opSEMICOLON);
    parseForExpression(builder);
    builder.match(PhpTokenTypes.opSEMICOLON);
    parseForExpression(builder);
    builder.match(PhpTokenTypes.chRPAREN);
    parseForStatement(builder);
    mark.done(PhpElementTypes.FOR);
    return PhpElementTypes.FOR;
  }

  private static void parseForStatement(PhpPsiBuilder builder) {
    // The colon selects the alternative syntax shown below. StatementList stops at endfor, which
    // is then matched here.
    if (builder.compareAndEat(PhpTokenTypes.opCOLON)) {

      //for (; $i < 3; $i++) :
      //    echo "Hello World<br />";
      //endfor;
      //
      //for (; $i < 3; $i++) :
      //    echo "Hello World<br />";
      //    ?>
      //    HTML
      //<?php endfor; ?>
      StatementList.parse(builder, PhpTokenTypes.kwENDFOR);
      builder.match(PhpTokenTypes.kwENDFOR);
      // The ';' after endfor may be left out when '?>' follows.
      if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
        builder.match(PhpTokenTypes.opSEMICOLON);
      }
    }
    else {
      Statement.parse(builder);
    }
  }

  private static void parseForExpression(PhpPsiBuilder builder) {
    // Each clause starts with one expression parsed eagerly as the lead, and the helper then reads
    // any further comma-separated ones.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PART.parse(builder), PART, false);
  }
}
