package com.jetbrains.php.dql.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.parser.GeneratedParserUtilBase;
import com.jetbrains.php.dql.lexer.DqlLexer;

/**
 * Runtime of DqlGeneratedParser, with the two rules the grammar leaves to code.
 */
public class DqlParserUtil extends GeneratedParserUtilBase {
  /**
   * An identifier: a word, or a keyword where the grammar expects a name (as in "u.order").
   */
  public static boolean identifierOrToken(PsiBuilder b, int l) {
    if (b.getTokenType() != DqlLexer.DQL_ID && !DqlLexer.getKeywordMap().containsValue(b.getTokenType())) return false;
    b.advanceLexer();
    return true;
  }

  /**
   * The name of a user-defined function: a word that is no DQL keyword.
   */
  public static boolean functionName(PsiBuilder b, int l) {
    return consumeToken(b, DqlLexer.DQL_ID);
  }
}
