/*
 * Lexes the body and closing label of a heredoc or nowdoc. start takes the label from the opening
 * token's text and stores it in heredocID, which every later check reads, so it must run before
 * the other methods. tryHeredocBody calls eat, which scans ahead to the closing label and emits
 * either the text before it or the end token. tryHeredocStart compares a label-like token with the
 * stored label and restores the previous lexer state on a match.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

public class NowDocManager extends ReadingManager {

  /**
   * Returned by eat when the scan stops at position 0, so no content comes before the delimiter.
   */
  public static final int END_SEEN = 0;

  private final StatesManager stManager;
  private String heredocID;

  public static IElementType tryHeredocStart(final _PhpLexer lexer) throws IOException {
    String text = lexer.yytext().toString();

    // The last character is always dropped, plus a ';' before it: for "EOT;" plus one more
    // character, labelEnd goes from 4 to 3, giving "EOT".
    int labelEnd = text.length() - 1;
    char semicolon = text.charAt(text.length() - 2);
    if (semicolon == ';') {
      labelEnd--;
      lexer.yypushback(2);
    }
    else {
      lexer.yypushback(1);
    }
    String label = text.substring(0, labelEnd);

    if (label.equals(lexer.getNdManager().getHeredocID())) {
      lexer.sManager.toPreviousState();
      return PhpTokenTypes.HEREDOC_END;
    }

    // Not the stored label, so the whole match is pushed back and re-lexed from state 12.
    lexer.yypushback(lexer.yylength());
    lexer.yybegin(12);
    return lexer.advance();
  }

  public static IElementType tryHeredocBody(final _PhpLexer lexer) throws IOException {
    int eatResult = lexer.getNdManager().eat();
    if (eatResult == NowDocManager.END_SEEN) {
      lexer.sManager.toPreviousState();

      lexer.zzMarkedPos += lexer.getNdManager().getHeredocEndLength();
      return PhpTokenTypes.HEREDOC_END;
    }
    else if (eatResult < 0) {
      throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);
    }
    else {
      // eat counts the characters before the delimiter; the token grows by one less, so a result
      // of 5 advances the mark by 4.
      lexer.zzMarkedPos += eatResult - 1;
      return PhpTokenTypes.HEREDOC_CONTENTS;
    }
  }

  public NowDocManager(_PhpLexer lexer, StatesManager manager) {
    super(lexer);
    stManager = manager;
  }

  public void start() {
    // Drops the first three characters, trims, then strips the first and last character: "<<<
    // 'EOT'" becomes "'EOT'", then "EOT".
    heredocID = lexer.yytext().toString().substring(3).trim();
    heredocID = heredocID.substring(1, heredocID.length() - 1);
    stManager.toState(16);
  }

  @Override
  public void reset() {
    super.reset();
  }

  public String getHeredocID() {
    return heredocID;
  }

  public int getHeredocEndLength() {
    return heredocID.length();
  }

  /**
   * A delimiter is a newline, the exact label, then end of input, a newline, or ';' followed by
   * end of input or a newline.
   */
  private boolean checkForEndDelimiter(int pos) {
    if (safeReadAt(pos) != '\n') {
      return false;
    }

    String id = safeReadStringAt(pos + 1, heredocID.length());
    if (!id.equals(heredocID)) {
      return false;
    }

    final int afterID = pos + 1 + heredocID.length();
    return !canReadAt(afterID) ||
      safeReadAt(afterID) == '\n' ||
      (safeReadAt(afterID) == ';' && (!canReadAt(afterID + 1) || safeReadAt(afterID + 1) == '\n'));
  }

  public int eat() {
    int pos = 0;
    while (canReadAt(pos) && !checkForEndDelimiter(pos)) {
      pos++;
    }
    return pos > 0 ? pos : END_SEEN;
  }
}
