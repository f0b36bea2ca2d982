/*
 * Finds where a heredoc body ends and splits the body into tokens. start() takes the identifier
 * from the opening token and pushes the body state. tryHeredocBody() scans ahead with eat(), and
 * tryHeredocStart() checks a candidate closing line against the same identifier. Both pop that
 * pushed state when they return HEREDOC_END, so start() must run first.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

public class HeredocManager extends ReadingManager {
  /**
   * @return T_HEREDOC_END or T_(ENCAPSED_AND_WHITESPACE)
   */
  public static IElementType tryHeredocStart(_PhpLexer lexer) throws IOException {
    String yytext = lexer.yytext().toString();
    int lStringLen = yytext.length() - 1; //for first quote
    // When a ';' comes before the last char, both chars are pushed back and left out of the
    // compare: for ID EOT, "EOT;" plus one char (length 5) gives lStringLen 3 and compares "EOT".
    char semicolonSymbol = yytext.charAt(yytext.length() - 2);
    if (semicolonSymbol == ';') {
      --lStringLen;
      lexer.yypushback(2);
    }
    else {
      lexer.yypushback(1);
    }
    // actually it is strange but String[0..n-1] is n length string
    String str = yytext.substring(0, lStringLen);
    if (str.equals(lexer.getHdManager().getHeredocID())) {
      // BLABLABLA;
      lexer.sManager.toPreviousState();
      return PhpTokenTypes.HEREDOC_END;
    }

    // When the text is not the identifier, the whole match goes back to the input and is lexed
    // again in state 12.
    lexer.yypushback(lexer.yylength());
    lexer.yybegin(12);
    return lexer.advance();
  }

  /**
   * @return HEREDOC_END, ESCAPE_SEQUENCE or HEREDOC_CONTENTS
   */
  public static IElementType tryHeredocBody(_PhpLexer lexer) {
    int eatResult = lexer.getHdManager().eat();
    if (eatResult == END_SEEN) {
      lexer.sManager.toPreviousState();
      lexer.zzMarkedPos += lexer.getHdManager().heredocID.length();
      return PhpTokenTypes.HEREDOC_END;
    }
    else if (eatResult == SIMPLE_ESCAPE_SEEN) {
      char point = lexer.zzBuffer.charAt(lexer.zzMarkedPos);
      char end = 0;
      if (point == 'x') {
        end = '9';
      }
      else if (point >= '0' && point <= '7') {
        end = '7';
      }
      lexer.zzMarkedPos++; // first garbled char
      if (end > 0) {
        do {
          lexer.zzMarkedPos++;
          point = lexer.zzBuffer.charAt(lexer.zzMarkedPos);
        }
        while (point <= end && point >= '0');
      }
      return PhpTokenTypes.ESCAPE_SEQUENCE;
    }
    else if (eatResult < 0) {
      throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);
    }
    else {
      // eat counts chars from the token start, and the marked end moves by that count minus one,
      // e.g. 10 chars before "{$" move it 9.
      lexer.zzMarkedPos += eatResult - 1;
      return PhpTokenTypes.HEREDOC_CONTENTS;
    }
  }

  private String heredocID;

  public HeredocManager(_PhpLexer lexer) {
    super(lexer);
  }

  /**
   * T_START_HEREDOC is started
   */
  public void start() {
    heredocID = lexer.yytext().toString();
    int startI = heredocID.charAt(0) == '<' ? 3 : 4;
    // "<<<EOT" skips 3 chars and gives EOT, while a token not starting with '<' skips 4; trim
    // drops spaces, and a quoted ID loses its quotes below.
    heredocID = heredocID.substring(startI).trim();
    if (heredocID.charAt(0) == '"') {
      heredocID = heredocID.substring(1, heredocID.length() - 1);
    }

    lexer.sManager.toState(16);
  }

  @Override
  public String getHeredocID() {
    return heredocID;
  }

  /**
   * Returns the count of chars before the first end delimiter, "{$" or variable start. When one of
   * these is at the token start, or nothing is left to read, it returns the matching negative code
   * or END_SEEN instead.
   */
  public int eat() {
    int pos = 0;
    while (canReadAt(pos)) {
      if (checkForEndDelimiter(pos)) {
        break;
      }
      if (checkForExprSubstitution(pos)) {
        return pos > 0 ? pos : EXPR_SUBST_SEEN;
      }
      if (checkForVariable(pos)) {
        return pos > 0 ? pos : VARIABLE_SEEN;
      }
      ++pos;
    }
    return pos > 0 ? pos : END_SEEN;
  }

  @Override
  public void reset() {
    super.reset();
  }
}
