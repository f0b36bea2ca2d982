package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * A whole PHP file: everything under one TOP_GROUP_STATEMENT, the statements in it parsed until the end
 * of input. A stray closing brace at the top level is reported and skipped so the rest still parses.
 */
public final class Program {
  private Program() {
  }

  public static void parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker statements = builder.mark();
    while (!builder.eof()) {
      StatementList.parseStatements(builder, null);
      if (builder.compare(PhpTokenTypes.chRBRACE)) {
        builder.error(com.jetbrains.php.lang.parser.PhpParserErrors.unexpected(PhpTokenTypes.chRBRACE));
        builder.advanceLexer();
      }
    }
    statements.done(PhpElementTypes.TOP_GROUP_STATEMENT);
  }
}
