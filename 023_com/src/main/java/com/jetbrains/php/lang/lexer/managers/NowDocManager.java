/*
 * Handles nowdoc bodies like the heredoc handling, but without variable or substitution scanning.
 * eat() stops only at the end delimiter, so the text up to it comes back as a single
 * HEREDOC_CONTENTS token. start() must run first, since it sets the identifier and pushes state
 * 18, which the HEREDOC_END paths pop.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

public class NowDocManager extends ReadingManager {
  /**
   * @return T_HEREDOC_END or T_(ENCAPSED_AND_WHITESPACE)
   */
  public static IElementType tryHeredocStart(_PhpLexer lexer) throws IOException {
    String yytext = lexer.yytext().toString();
    int lStringLen = yytext.length() - 1; //for first quote
    char semicolonSymbol = yytext.charAt(yytext.length() - 2);
    // A ';' right before the last char is also left out, so "EOT;" plus one char compares as EOT.
    if (semicolonSymbol == ';') {
      --lStringLen;
      lexer.yypushback(2);
    }
    else {
      lexer.yypushback(1);
    }
    // actually it is strange but String[0..n-1] is n length string
    String str = yytext.substring(0, lStringLen);
    if (str.equals(lexer.getNdManager().getHeredocID())) {
      // BLABLABLA;
      lexer.sManager.toPreviousState();
      return PhpTokenTypes.HEREDOC_END;
    }

    lexer.yypushback(lexer.yylength());
    // A line that does not match goes back to the input and is read again in state 14.
    lexer.yybegin(14);
    return lexer.advance();
  }

  /**
   * @return HEREDOC_END or HEREDOC_CONTENTS
   */
  public static IElementType tryHeredocBody(_PhpLexer lexer) {
    int eatResult = lexer.getNdManager().eat();
    if (eatResult == END_SEEN) {
      lexer.sManager.toPreviousState();
      // Moves the token end past the identifier, e.g. 3 chars for EOT.
      lexer.zzMarkedPos += lexer.getNdManager().getHeredocEndLength();
      return PhpTokenTypes.HEREDOC_END;
    }
    else if (eatResult < 0) {
      throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);
    }
    else {
      lexer.zzMarkedPos += eatResult - 1;
      return PhpTokenTypes.HEREDOC_CONTENTS;
    }
  }

  private String heredocID;

  public NowDocManager(_PhpLexer lexer) {
    super(lexer);
  }

  /**
   * T_START_HEREDOC is started
   */
  public void start() {
    heredocID = lexer.yytext().toString();
    // Unlike heredoc, the first and last chars are always removed after trimming, so "<<<'EOT'"
    // gives EOT.
    int startI = heredocID.charAt(0) == '<' ? 3 : 4;
    heredocID = heredocID.substring(startI).trim();
    heredocID = heredocID.substring(1, heredocID.length() - 1);  // strip the surrounding quotes

    lexer.sManager.toState(18);
  }

  @Override
  protected String getHeredocID() {
    return heredocID;
  }

  private int getHeredocEndLength() {
    return heredocID.length();
  }

  public int eat() {
    int pos = 0;
    // A nonzero count ends right before the delimiter's newline. A delimiter or the buffer end at
    // the token start gives END_SEEN.
    while (canReadAt(pos) && !checkForEndDelimiter(pos)) {
      ++pos;
    }
    return pos > 0 ? pos : END_SEEN;
  }

  @Override
  public void reset() {
    super.reset();
  }
}
