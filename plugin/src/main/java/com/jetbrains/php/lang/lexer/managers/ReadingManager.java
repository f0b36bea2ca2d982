/*
 * Character lookahead for a PHP lexer, reading the lexer's buffer at offsets relative to the
 * current token start. Every predicate reads through safeReadAt, which returns the END sentinel
 * for offsets outside the buffer. The checks recognise a variable, an expression substitution, a
 * simple escape, a newline and a heredoc end delimiter. The end-delimiter check also stores the
 * indentation it skipped in heredocIndentLength.
 */
package com.jetbrains.php.lang.lexer.managers;

import com.jetbrains.php.lang.lexer._PhpLexer;

import org.jetbrains.annotations.NotNull;

public class ReadingManager {
  static final int END_SEEN = 0;
  static final int SIMPLE_ESCAPE_SEEN = -1;
  static final int EXPR_SUBST_SEEN = -3;
  static final int VARIABLE_SEEN = -4;
  static final int NEW_LINE_SEEN = -5;
  /**
   * Sentinel for unreadable offsets; the character tests exclude it, so it never counts as a name
   * character.
   */
  static final char END = '\uFFFF';
  /**
   * Limits only tabs in skipSpaces; runs of spaces are not capped.
   */
  public static final int HEREDOC_SPACES_LIMIT = 100;

  protected final _PhpLexer lexer;
  private CharSequence buffer;
  private int myLength;
  protected int heredocIndentLength;

  public ReadingManager(@NotNull _PhpLexer lexer) {
    this.lexer = lexer;
    reset();
  }

  protected boolean checkForVariable(int pos) {
    if (safeReadAt(pos) != '$') {
      return false;
    }
    char nextChar = safeReadAt(pos + 1);
    // A variable name may start with an ASCII letter, an underscore, '{', or any character from
    // 0x7F up other than END.
    if (!('a' <= nextChar && nextChar <= 'z' || 'A' <= nextChar && nextChar <= 'Z') &&
      !(0x7F <= nextChar && nextChar != END) && nextChar != '_' && nextChar != '{') {
      return false;
    }
    int slashCount = 0;
    // Scans left from pos-1, possibly before the token start; two preceding backslashes give
    // slashCount 2, so the dollar is not escaped.
    for (int slashPos = pos; safeReadAt(--slashPos) == '\\'; ++slashCount) {
    }
    // an odd number of preceding backslashes escapes the dollar
    return slashCount % 2 != 1;
  }

  protected boolean checkForNewLine(int pos) {
    return safeReadAt(pos) == '\n';
  }

  @SuppressWarnings("SameReturnValue")
  protected String getHeredocID() {
    return null;
  }

  /*
    returns true if there is FIRST char of the expression substitution
  */
  protected boolean checkForExprSubstitution(int pos) {
    if (safeReadAt(pos) == '{' && safeReadAt(pos + 1) == '$') {
      int count = 0;
      // This count stops at offset 0, the token start.
      for (int i = pos - 1; i >= 0 && safeReadAt(i) == '\\'; --i) {
        ++count;
      }
      if (count % 2 == 1) {
        return false;
      }
      return true;
    }
    return false;
  }

  boolean checkForSimpleEsc(int pos) {
    char c0 = safeReadAt(pos);
    if (c0 != '\\') {
      return false;
    }
    char c1 = safeReadAt(pos + 1);
    // Only the backslash and the following character are examined; a backslash before them is not
    // counted.
    if (c1 == 't' || c1 == 'n' || c1 == 'b' || c1 == 'f' || c1 == 'r' || c1 == '\\' || c1 == 'x' || ('0' <= c1 && c1 <= '7')) {
      return true;
    } else {
      return false;
    }
  }

  /*
   * Checks whether '\n' at the given position is followed by optional indentation and the heredoc identifier.
   */
  protected boolean checkForEndDelimiter(int pos) {
    if (safeReadAt(pos) != '\n') {
      return false;
    }
    // For "\n  EOT;" with identifier EOT, the indent is 2, the identifier is matched at
    // pos+3..pos+5, and afterID is pos+6, which holds ';', so the result is true.
    heredocIndentLength = skipSpaces(pos);
    for (int i = heredocIndentLength; i < getHeredocID().length() + heredocIndentLength; ++i) {
      char c = safeReadAt(pos + 1 + i);
      if (c == END || getHeredocID().charAt(i - heredocIndentLength) != c) {
        return false;
      }
    }
    // The identifier only ends the heredoc when the next character does not continue it.
    int afterID = pos + 1 + getHeredocID().length() + heredocIndentLength;
    char next = safeReadAt(afterID);
    return !('a' <= next && next <= 'z' || 'A' <= next && next <= 'Z' || '0' <= next && next <= '9' ||
             next == '_' || (0x7F <= next && next != END));
  }

  private int skipSpaces(int pos) {
    int counter = 0;
    // A tab counts only while counter is below the limit, so once 100 characters have been
    // counted, a tab ends the run.
    for (char c = safeReadAt(pos + 1); c == ' ' || (c == '\t' && counter < HEREDOC_SPACES_LIMIT); ++counter,
         c = safeReadAt(pos + counter + 1)) {
    }
    return counter;
  }

  protected void reset() {
    // canReadAt checks against this cached length, so this must run again whenever the lexer's
    // buffer changes.
    buffer = lexer.getBuffer();
    myLength = buffer.length();
  }

  protected char safeReadAt(int pos) {
    return canReadAt(pos) ? buffer.charAt(lexer.getTokenStart() + pos) : END;
  }

  protected boolean canReadAt(int pos) {
    int start = lexer.getTokenStart();
    int loc = start + pos;
    return (0 <= loc) && (loc < myLength);
  }
}
