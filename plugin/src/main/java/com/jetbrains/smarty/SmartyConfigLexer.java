/*
 * Implements a hand-written lexer for Smarty config files, driven by an int state that says what
 * the current line may hold next. advance reads one token starting at myTokenEnd, then records its
 * end and type and the next state through token(). A whitespace run that contains a newline always
 * returns the state to LINE_START. A character that fits no rule becomes a one-character
 * BAD_CHARACTER and keeps the current state. getState reports the state at the token's start,
 * which the platform uses to restart lexing from that token.
 */
package com.jetbrains.smarty;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Lexer of Smarty config files: "# comment" and "; comment" lines, "[section]" headers and
 * "name = value" lines, where the value (quoted, triple-quoted over several lines, or bare up to the
 * end of the line) is one STRING_LITERAL.
 */
public class SmartyConfigLexer extends LexerBase {
  private static final int LINE_START = 0;
  private static final int AFTER_NAME = 1;
  /**
   * VALUE follows '='. REST follows a value or ']' and allows only whitespace before the next
   * line.
   */
  private static final int VALUE = 2;
  private static final int REST = 3;
  private static final int SECTION = 4;

  private CharSequence myBuffer = "";
  private int myBufferEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private IElementType myTokenType;
  /**
   * Holds the state before the current token, kept apart from myState, which already holds the
   * state after it.
   */
  private int myStateAtStart;
  private int myState;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myBufferEnd = endOffset;
    myTokenEnd = startOffset;
    myState = initialState;
    advance();
  }

  @Override
  public int getState() {
    return myStateAtStart;
  }

  @Override
  public IElementType getTokenType() {
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @NotNull
  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }

  @Override
  public void advance() {
    myTokenStart = myTokenEnd;
    myStateAtStart = myState;
    // At or past the end the token type is null, which ends lexing.
    if (myTokenStart >= myBufferEnd) {
      myTokenType = null;
      return;
    }
    int offset = myTokenStart;
    char c = myBuffer.charAt(offset);
    if (Character.isWhitespace(c)) {
      int end = offset;
      boolean newLine = false;
      while (end < myBufferEnd && Character.isWhitespace(myBuffer.charAt(end))) newLine |= myBuffer.charAt(end++) == '\n';
      token(end, SmartyTokenTypes.WHITE_SPACE, newLine ? LINE_START : myState);
      return;
    }
    if (myState == LINE_START && (c == '#' || c == ';')) {
      token(lineEnd(offset), SmartyTokenTypes.COMMENT, LINE_START);
      return;
    }
    if (myState == LINE_START && c == '[') {
      token(offset + 1, SmartyTokenTypes.L_BRACKET, SECTION);
      return;
    }
    if (myState == SECTION && c == ']') {
      token(offset + 1, SmartyTokenTypes.R_BRACKET, REST);
      return;
    }
    if (myState == SECTION) {
      int end = offset;
      while (end < myBufferEnd && myBuffer.charAt(end) != ']' && myBuffer.charAt(end) != '\n') end++;
      token(end, SmartyTokenTypes.SECTION_NAME, SECTION);
      return;
    }
    if (myState == LINE_START && (Character.isLetterOrDigit(c) || c == '_')) {
      int end = offset;
      while (end < myBufferEnd && (Character.isLetterOrDigit(myBuffer.charAt(end)) || "_.-".indexOf(myBuffer.charAt(end)) >= 0)) end++;
      token(end, SmartyTokenTypes.IDENTIFIER, AFTER_NAME);
      return;
    }
    if (myState == AFTER_NAME && c == '=') {
      token(offset + 1, SmartyTokenTypes.EQ, VALUE);
      return;
    }
    if (myState == VALUE) {
      int end;
      // A triple quote runs across lines to the next one, or to the buffer end if it is unclosed.
      if (startsWith(offset, "\"\"\"")) {
        int close = indexOf("\"\"\"", offset + 3);
        end = close < 0 ? myBufferEnd : close + 3;
      }
      else if (c == '"' || c == '\'') {
        end = offset + 1;
        while (end < myBufferEnd && myBuffer.charAt(end) != c && myBuffer.charAt(end) != '\n') end++;
        // A closing quote is included only when it is found on the same line, so an unclosed 'abc
        // stops at the newline.
        if (end < myBufferEnd && myBuffer.charAt(end) == c) end++;
      }
      else {
        end = lineEnd(offset);
        while (end > offset && Character.isWhitespace(myBuffer.charAt(end - 1))) end--;
      }
      token(end, SmartyTokenTypes.STRING_LITERAL, REST);
      return;
    }
    token(offset + 1, SmartyTokenTypes.BAD_CHARACTER, myState);
  }

  private void token(int end, IElementType type, int nextState) {
    myTokenEnd = end;
    myTokenType = type;
    myState = nextState;
  }

  private int lineEnd(int offset) {
    int end = offset;
    while (end < myBufferEnd && myBuffer.charAt(end) != '\n') end++;
    return end;
  }

  private boolean startsWith(int offset, String s) {
    return CharArrayUtil.regionMatches(myBuffer, offset, myBufferEnd, s);
  }

  private int indexOf(String s, int from) {
    for (int i = from; i + s.length() <= myBufferEnd; i++) {
      if (startsWith(i, s)) return i;
    }
    return -1;
  }
}
