/*
 * Parses a PHP while loop into a WHILE node, and returns EMPTY_INPUT without consuming input when
 * "while" is absent. After the parenthesized condition, a colon selects the `while (...): ...
 * endwhile;` form, whose body is a statement list ending at "endwhile". Otherwise a single
 * statement is the body.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Statement;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class WhileStatement {

  public static IElementType parse(final PhpPsiBuilder builder) {
    final PsiBuilder.Marker statement = builder.mark();

    if (!builder.compareAndEat(PhpTokenTypes.kwWHILE)) {
      statement.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }

    builder.match(PhpTokenTypes.chLPAREN);
    final IElementType result = Expression.parse(builder);

    // An empty condition such as `while ()` is reported, but parsing continues so the WHILE node
    // is still produced.
    if (result == PhpElementTypes.EMPTY_INPUT) {
      builder.error("Expected: expression");
    }

    builder.match(PhpTokenTypes.chRPAREN);

    if (builder.compareAndEat(PhpTokenTypes.opCOLON)) {
      StatementList.parse(builder, PhpTokenTypes.kwENDWHILE);
      builder.match(PhpTokenTypes.kwENDWHILE);
      // A closing PHP tag ends the statement, so no semicolon is required after "endwhile" there.
      if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
        builder.match(PhpTokenTypes.opSEMICOLON);
      }
    }
    else {
      Statement.parse(builder);
    }

    statement.done(PhpElementTypes.WHILE);

    return PhpElementTypes.WHILE;
  }
}
