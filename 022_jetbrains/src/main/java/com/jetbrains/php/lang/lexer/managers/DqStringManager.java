package com.jetbrains.php.lang.lexer.managers;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.io.IOException;

public class DqStringManager extends ReadingManager {
  /**
   * It is used as a result of the {@link #eat(char) eating operation} when it detects that string end is reached.
   */
  public static final int END_SEEN = 0;

  /**
   * Result value that marks an escape sequence at the current position.
   */
  public static final int SIMPLE_ESCAPE_SEEN = -1;

  /**
   * It is used as a result of the {@link #eat(char) eating operation} when it detects that expression sequence is read.
   */
  public static final int EXPR_SUBT_SEEN = -3;

  /**
   * It is used as a result of the {@link #eat(char) eating operation} when it detects that variable sequence is read.
   */
  public static final int VARIABLE_SEEN = -4;

  public DqStringManager(_PhpLexer lexer) {
    super(lexer);
  }

  public IElementType tryStringBody(_PhpLexer lexer, char endDelimiter, IElementType bodyType, IElementType endOfStringType)
    throws IOException
  {
    int eatResult = eat(endDelimiter);
    // The delimiter sits at the current position, so leave the string state and emit the end
    // token.
    if (eatResult == END_SEEN) {
      lexer.sManager.toPreviousState();
      return endOfStringType;
    }
    else if (eatResult == SIMPLE_ESCAPE_SEEN) {
      lexer.zzMarkedPos++;
      return PhpTokenTypes.ESCAPE_SEQUENCE;
    }
    else if (eatResult < 0) {
      throw new RuntimeException(lexer.zzBuffer + "@@@" + lexer.zzCurrentPos);
    }
    else {
      // The marked position moves one less than the scanned length, so 5 plain characters advance
      // it by 4.
      lexer.zzMarkedPos += (eatResult - 1);
      return bodyType;
    }
  }

  private boolean checkForSimpleEsc(int offset) {
    char cur = safeReadAt(offset);
    char next = safeReadAt(offset + 1);

    return
      cur == '\\' &&
      (
        next == '\'' || next == '"' || next == 't' || next == 'n' || next == 'b' || next == 'f' || next == 'r' ||
        next == '\\' || next == 'x' || (next >= '0' && next <= '7')
      );
  }

  private boolean checkForVariable(int offset) {
    char cur = safeReadAt(offset);
    if (cur == '$') {
      int escapeCount = 0;
      int i = offset;
      while (safeReadAt(--i) == '\\') {
        escapeCount++;
      }

      // An odd run of backslashes escapes the dollar, so "\$a" is text while "\\$a" is a variable.
      if (escapeCount % 2 == 1) {
        return false;
      }

      // variable.name ~ [a-z_\x7f-\xff]
      char next = safeReadAt(offset + 1);
      // A '{' also counts, so "${" starts a variable.
      return (next >= 'a' && next <= 'z')
             || (next >= 'A' && next <= 'Z') ||
             (next >= (char)0x7f && next <= (char)0xff) ||
             next == '_' ||
             next == '{';
    }

    return false;
  }

  private boolean checkForExprSubtitution(int offset) {
    // check for escapes like $x = "\{$y}"
    int escapeCount = 0;
    int i = offset;
    while (safeReadAt(--i) == '\\') {
      escapeCount++;
    }
    if (escapeCount % 2 == 1) {
      return false;
    }
    String s = safeReadStringAt(offset, 2);
    return s.equals("{$");
  }

  private boolean checkForEndDelimiter(int offset, char endDelimiter) {

    if (safeReadAt(offset) == endDelimiter) {
      return true;
    }
    return false;
  }

  /**
   * Scans from the current position to the end delimiter or the end of input, and stops early
   * where interpolation starts. Returns how many plain characters come before the stop. If there
   * are none, it returns the marker for whatever stopped it.
   */
  public int eat(char endDelimiter) {
    int offset;
    for (offset = 0 ; canReadAt(offset) && !checkForEndDelimiter(offset, endDelimiter); offset++) {
      if (checkForSimpleEsc(offset)) {
        // Skip the escaped character as well, so an escaped delimiter such as \" does not end the
        // scan.
        offset++;
      }
      if (checkForExprSubtitution(offset)) {
        return (offset > 0 ? offset : EXPR_SUBT_SEEN);
      }
      if (checkForVariable(offset)) {
        return (offset > 0 ? offset : VARIABLE_SEEN);
      }
    }

    return (offset > 0 ? offset : END_SEEN);
  }

  @Override
  public void reset() {
    super.reset();
  }

}
