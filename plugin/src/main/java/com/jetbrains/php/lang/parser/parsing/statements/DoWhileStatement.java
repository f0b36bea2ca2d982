/*
 * Parses 'do statement while (expression);' into a DO_WHILE node, handing the body to Statement
 * and the condition to Expression.
 */
package com.jetbrains.php.lang.parser.parsing.statements;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Statement;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class DoWhileStatement {

  public static IElementType parse(PhpPsiBuilder builder) {
    // The marker is opened before the keyword check so that the node includes 'do'. It is dropped
    // when 'do' is absent, leaving nothing consumed.
    PsiBuilder.Marker mark = builder.mark();
    if (!builder.compareAndEat(PhpTokenTypes.kwDO)) {
      mark.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }
    Statement.parse(builder);
    builder.match(PhpTokenTypes.kwWHILE);
    builder.match(PhpTokenTypes.chLPAREN);
    IElementType result = Expression.parse(builder);
    // An empty condition is reported, but parsing goes on to the ')' and ';'.
    if(result == PhpElementTypes.EMPTY_INPUT) {
      builder.error("Expected: expression");
    }
    builder.match(PhpTokenTypes.chRPAREN);
    if (!builder.compare(PhpTokenTypes.PHP_CLOSING_TAG)) {
      builder.match(PhpTokenTypes.opSEMICOLON);
    }
    mark.done(PhpElementTypes.DO_WHILE);
    return PhpElementTypes.DO_WHILE;
  }
}
