package com.jetbrains.php.lang.lexer.managers;

import com.jetbrains.php.lang.lexer._PhpLexer;

import org.jetbrains.annotations.NotNull;

/**
 * Safe look-ahead reading in the lexer buffer, relative to the current token start.
 */
public class ReadingManager {
  //constants
  static final int END_SEEN = 0;
  /**
   * Negative codes never clash with counts; END_SEEN (0) means nothing was consumed.
   */
  static final int SIMPLE_ESCAPE_SEEN = -1;
  static final int EXPR_SUBST_SEEN = -3;
  static final int VARIABLE_SEEN = -4;
  static final char END = '\uffff';

  //references
  protected final _PhpLexer lexer;
  private CharSequence zzBuffer;
  private int myLength;

  public ReadingManager(@NotNull _PhpLexer lexer) {
    this.lexer = lexer;
    reset();
  }

  /**
   * Checks whether an unescaped '$' at pos starts a variable
   */
  protected boolean checkForVariable(int pos) {
    if (safeReadAt(pos) == '$') {
      int slashCount = 0;
      int slashPos = pos;
      while (safeReadAt(--slashPos) == '\\') ++slashCount;
      //escaped $
      if (slashCount % 2 == 1) {
        return false;
      }
      final char nextChar = safeReadAt(pos + 1);
      // '$' starts a variable only before an ASCII letter, '_', '{' or a char from 0x7f up, so
      // "$1" or a trailing '$' stays text.
      return nextChar >= 'a' && nextChar <= 'z' ||
             nextChar >= 'A' && nextChar <= 'Z' ||
             nextChar >= (char)0x7f && nextChar != END ||
             nextChar == '_' || nextChar == '{';
    }
    return false;
  }

  protected String getHeredocID() {
    return null;
  }

  /**
   * Checks for an unescaped "{$" at pos
   */
  protected boolean checkForExprSubstitution(int pos) {
    // A '{' after an odd number of backslashes never starts a substitution.
    int slashCount = 0;
    int slashPos = pos;
    while (safeReadAt(--slashPos) == '\\') ++slashCount;
    if (slashCount % 2 == 1) {
      return false;
    }
    return safeReadAt(pos) == '{' && safeReadAt(pos + 1) == '$';
  }


  /**
   * checks for simple escape sequences
   */
  boolean checkForSimpleEsc(final int pos) {
    char c0 = safeReadAt(pos);
    if (c0 != '\\') {
      return false;
    }
    char c1 = safeReadAt(pos + 1);
    return (c1 == 't') || // "\t"
           (c1 == 'n') || // "\n"
           (c1 == 'v') || // "\v"
           (c1 == '$') || // "\$"
           (c1 == '"') || // "\""
           (c1 == 'f') || // "\f"
           (c1 == 'r') || // "\r"
           (c1 == '\\') || // "\\"
           (c1 == 'x') || (c1 >= '0' && c1 <= '7');
  }


  /**
   * Checks for a newline followed by the heredoc identifier and then
   * the end of input, a newline, or ';' at the end of input or before a newline
   */
  protected boolean checkForEndDelimiter(int pos) {
    final char c0 = safeReadAt(pos);
    if (c0 != '\n') {
      return false;
    }
    //check ID
    for (int i = 0; i < getHeredocID().length(); ++i) {
      final char c = safeReadAt(pos + 1 + i);
      if (c == END || getHeredocID().charAt(i) != c) {
        return false;
      }
    }
    final int next = pos + 1 + getHeredocID().length();
    final char c = safeReadAt(next);
    // "\nEOT;\n" and "\nEOT" at the buffer end match; "\nEOTX" does not.
    return c == END || c == '\n' || c == ';' && (!canReadAt(next + 1) || safeReadAt(next + 1) == '\n');
  }


  ////////////////////////SAFE READING/////////////////////////////////

  protected void reset() {
    // Caches the buffer and its length; call again when the lexer buffer changes, or reads use the
    // old one.
    zzBuffer = lexer.getBuffer();
    myLength = zzBuffer.length();
  }

  protected char safeReadAt(int pos) {
    // Positions are relative to the token start and may be negative, down to the buffer start.
    return canReadAt(pos) ? zzBuffer.charAt(lexer.getTokenStart() + pos) : END;
  }


  protected boolean canReadAt(int pos) {
    int zzStartRead = lexer.getTokenStart();
    int loc = zzStartRead + pos;
    return 0 <= loc && loc < myLength;
  }
}
