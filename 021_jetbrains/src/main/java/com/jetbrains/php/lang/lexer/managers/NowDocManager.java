package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

public class NowDocManager extends ReadingManager {
  /**
   * eat returns this when the delimiter starts at position 0. tryHeredocBody treats smaller
   * results as an error.
   */
  public static final int END_SEEN = 0;

  private final StatesManager stManager;
  private String heredocID;

  /**
   * Checks whether the matched text is the closing label of the current document.
   *
   * @param lexer PHP Lexer
   * @return HEREDOC_END if the label closes the document, otherwise the token obtained by re-lexing the text
   * @throws IOException IOException
   */
  public static IElementType tryHeredocStart(_PhpLexer lexer) throws IOException {
    String text = lexer.yytext().toString();
    // The last character is pushed back, and so is a ';' before it. For "EOT;" plus one trailing
    // character, the label is "EOT". The text needs at least two characters.
    int labelEnd = text.length() - 1;
    char semicolon = text.charAt(text.length() - 2);
    if (semicolon == ';') {
      labelEnd--;
      lexer.yypushback(2);
    } else {
      lexer.yypushback(1);
    }

    String label = text.substring(0, labelEnd);
    // Only an exact match with the current label closes the document.
    if (label.equals(lexer.ndManager.getHeredocID())) {
      lexer.sManager.toPreviousState();
      return PhpTokenTypes.HEREDOC_END;
    }

    // not the closing label: re-lex the text in lexer state 12
    lexer.yypushback(lexer.yylength());
    lexer.yybegin(12);
    return lexer.advance();
  }

  /**
   * Tries to complete HEREDOC or NOWDOC construction.
   *
   * @param lexer PHP Lexer
   * @return <ul><li>HEREDOC_END if the document ends</li>
   * <li>HEREDOC_CONTENTS otherwise</li></ul>
   * @throws IOException IOException
   */
  public static IElementType tryHeredocBody(_PhpLexer lexer) throws IOException {
    int eatResult = lexer.ndManager.eat();
    if (eatResult == END_SEEN) {
      lexer.sManager.toPreviousState();
      // The token is extended by the label length to cover the closing label.
      lexer.zzMarkedPos += lexer.ndManager.getHeredocEndLength();
      return PhpTokenTypes.HEREDOC_END;
    }

    if (eatResult < END_SEEN) {
      throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);
    }

    // Contents stop just short of the delimiter position. A delimiter at 5 advances the marked
    // position by 4.
    lexer.zzMarkedPos += eatResult - 1;
    return PhpTokenTypes.HEREDOC_CONTENTS;
  }

  public NowDocManager(_PhpLexer lexer, StatesManager manager) {
    super(lexer);
    this.stManager = manager;
  }

  /**
   * Starts searching string.
   */
  public void start() {
    // Drops the first three characters, trims, then strips the outer quotes. "<<<'EOT'" gives
    // "EOT".
    heredocID = lexer.yytext().toString().substring(3).trim();
    heredocID = heredocID.substring(1, heredocID.length() - 1); // remove quotes

    stManager.toState(16);
  }

  public String getHeredocID() {
    return heredocID;
  }

  public int getHeredocEndLength() {
    return heredocID.length();
  }

  /**
   * @param pos checking position
   * @return true if end string seen
   */
  private boolean checkForEndDelimiter(int pos) {
    // The end is a newline, the exact label, then either a newline or ";" plus newline. "\nEOT;\n"
    // matches. "\nEOTX" does not.
    if (safeReadAt(pos) != '\n') {
      return false;
    }

    String id = safeReadStringAt(pos + 1, heredocID.length());
    if (!id.equals(heredocID)) {
      return false;
    }

    int afterID = pos + 1 + heredocID.length();
    if (safeReadAt(afterID) == '\n') {
      return true;
    }
    if (safeReadAt(afterID) == ';'
        && safeReadAt(afterID + 1) == '\n') {
      return true;
    }
    return false;
  }

  /**
   * Tries to eat string.
   *
   * @return <ul><li>position of the end delimiter or of the end of input</li>
   *         <li>END_SEEN if that position is 0</li></ul>
   */
  public int eat() {
    int pos = 0;
    // Scans from 0 until a delimiter starts or input can no longer be read.
    while (canReadAt(pos) && !checkForEndDelimiter(pos)) {
      pos++;
    }
    return (pos > 0) ? pos : END_SEEN;
  }

  @Override
  public void reset() {
    super.reset();
  }
}
