// Stand-in for the IDE platform's JSON lexer: braces, brackets, commas and colons, quoted strings, words (numbers, true,
// false, null and bare names), comments and white space.
package com.intellij.json;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Splits JSON into tokens by each token's first character; unlike the platform's lexer, this stub
 * merges both quote kinds into STRING, numbers, true, false, null and names into WORD, and both
 * comment kinds into COMMENT.
 */
public class JsonLexer extends LexerBase {
  private CharSequence myBuffer;
  private int myEnd;
  private int myStart;
  private int myTokenEnd;
  private IElementType myType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTokenEnd = startOffset;
    advance();
  }

  @Override
  public void advance() {
    myStart = myTokenEnd;
    if (myStart >= myEnd) {
      myType = null;
      return;
    }
    char c = myBuffer.charAt(myStart);
    int end = myStart + 1;
    switch (c) {
      case '{' -> myType = JsonElementTypes.L_CURLY;
      case '}' -> myType = JsonElementTypes.R_CURLY;
      case '[' -> myType = JsonElementTypes.L_BRACKET;
      case ']' -> myType = JsonElementTypes.R_BRACKET;
      case ',' -> myType = JsonElementTypes.COMMA;
      case ':' -> myType = JsonElementTypes.COLON;
      case '"', '\'' -> {
        // To the closing quote (a backslash escapes the next character) or the line's end.
        while (end < myEnd && myBuffer.charAt(end) != c && myBuffer.charAt(end) != '\n') end += myBuffer.charAt(end) == '\\' ? 2 : 1;
        end = Math.min(myEnd, end < myEnd && myBuffer.charAt(end) == c ? end + 1 : end);
        myType = JsonElementTypes.STRING;
      }
      default -> {
        if (Character.isWhitespace(c)) {
          while (end < myEnd && Character.isWhitespace(myBuffer.charAt(end))) end++;
          myType = TokenType.WHITE_SPACE;
        }
        else if (c == '/' && end < myEnd && (myBuffer.charAt(end) == '/' || myBuffer.charAt(end) == '*')) {
          // A line comment runs to the line's end, a block comment past its "*/" (or to the end).
          boolean line = myBuffer.charAt(end) == '/';
          String text = myBuffer.subSequence(myStart, myEnd).toString();
          int close = line ? text.indexOf('\n') : text.indexOf("*/", 2);
          end = close < 0 ? myEnd : myStart + close + (line ? 0 : 2);
          myType = JsonElementTypes.COMMENT;
        }
        else if (Character.isLetterOrDigit(c) || c == '-' || c == '+' || c == '.' || c == '_' || c == '$') {
          while (end < myEnd && (Character.isLetterOrDigit(myBuffer.charAt(end)) || "-+._$".indexOf(myBuffer.charAt(end)) >= 0)) end++;
          myType = JsonElementTypes.WORD;
        }
        else {
          myType = TokenType.BAD_CHARACTER;
        }
      }
    }
    myTokenEnd = end;
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public IElementType getTokenType() {
    return myType;
  }

  @Override
  public int getTokenStart() {
    return myStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }
}
