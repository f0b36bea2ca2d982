/*
 * Parses a foreach loop into a FOREACH node. After the iterated expression and 'as' comes either a
 * destructuring list, or a variable optionally followed by '=>' and a value variable or list. Then
 * come ')' and the body, which is one statement or, after ':', a statement list closed by
 * 'endforeach'. A list and a variable can both start at the same point, so parseForeachList
 * reports whether it consumed anything, and that decides whether parseForeachVariable runs.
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
import com.jetbrains.php.lang.parser.parsing.calls.Variable;
import com.jetbrains.php.lang.parser.parsing.expressions.AssignmentExpression;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.parser.parsing.functions.IsReference;

public class ForeachStatement {

  /**
   * parses foreach ( expression as $var => $var2) statement
   */
  public static IElementType parse(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwFOREACH)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    // The marker is opened only after the keyword is confirmed, so input that is not a foreach
    // consumes nothing and leaves no marker.
    PsiBuilder.Marker mark = builder.mark();
    builder.advanceLexer();
    builder.match(PhpTokenTypes.chLPAREN);

    Expression.parse(builder);
    builder.match(PhpTokenTypes.kwAS);

    // list(...) or [...] straight after 'as' destructures the value, with no key.
    if (!parseForeachList(builder)) {
      parseForeachVariable(builder);
      // '=>' turns the first variable into the key. The value after it may be a variable or
      // a list, e.g. foreach ($a as $k => list($x, $y)).
      if (builder.compareAndEat(PhpTokenTypes.opHASH_ARRAY) && !parseForeachList(builder)) {
        parseForeachVariable(builder);
      }
    }

    builder.match(PhpTokenTypes.chRPAREN);

    parseForeachStatement(builder);
    mark.done(PhpElementTypes.FOREACH);
    return PhpElementTypes.FOREACH;
  }

  private static void parseForeachStatement(PhpPsiBuilder builder) {
    if (builder.compareAndEat(PhpTokenTypes.opCOLON)) {
      // StatementList stops at endforeach, and the ';' after it may be omitted before '?>'.
      StatementList.parse(builder, PhpTokenTypes.kwENDFOREACH);
      builder.match(PhpTokenTypes.kwENDFOREACH);
      if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
        builder.match(PhpTokenTypes.opSEMICOLON);
      }
    }
    else {
      Statement.parse(builder);
    }
  }

  /** list(...) or [...], its tokens in the FOREACH node; nothing is consumed where neither starts. */
  private static boolean parseForeachList(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.kwLIST) && !builder.compare(PhpTokenTypes.chLBRACKET)) {
      return false;
    }
    // Records which form opened the list, so that the matching closer is expected: ')' for list(
    // and ']' for [.
    boolean longSyntax = builder.compareAndEat(PhpTokenTypes.kwLIST);
    builder.match(longSyntax ? PhpTokenTypes.chLPAREN : PhpTokenTypes.chLBRACKET);
    AssignmentExpression.parseAssignmentList(builder);
    builder.match(longSyntax ? PhpTokenTypes.chRPAREN : PhpTokenTypes.chRBRACKET);
    return true;
  }

  private static void parseForeachVariable(PhpPsiBuilder builder) {
    // An optional '&' is read before the marker is opened, so it sits outside the variable's node,
    // e.g. in foreach ($a as &$v).
    IsReference.parse(builder);
    PsiBuilder.Marker marker = builder.mark();
    IElementType type = Variable.parse(builder);
    if (type == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.expected("variable"));
    }
    marker.done(type);
  }
}
