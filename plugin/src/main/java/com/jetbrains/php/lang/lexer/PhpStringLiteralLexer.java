package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Splits the text of a PHP string literal into plain text and escape sequences. Mode
 * {@link #SINGLE_QUOTED} knows only the escapes of single-quoted strings (\\ and \'); mode
 * {@link #DOUBLE_QUOTED} knows those of double-quoted strings and heredoc. A backslash before any
 * other character is plain text, as PHP reads it; a \\u{...} escape that is not well formed is an
 * invalid unicode escape.
 */
public class PhpStringLiteralLexer extends LexerBase {
  public static final int SINGLE_QUOTED = 1;
  public static final int DOUBLE_QUOTED = 2;

  private final char myQuoteChar;
  private final IElementType myOriginalLiteralToken;
  private final int myMode;

  private CharSequence myBuffer;
  private int myBufferEnd;
  private int myStart;
  private int myEnd;
  private IElementType myTokenType;

  /**
   * @param quoteChar a quote char that ends the text where it stands unescaped, or '\uFFFF' for none
   */
  public PhpStringLiteralLexer(char quoteChar, @NotNull IElementType originalLiteralToken, int mode) {
    myQuoteChar = quoteChar;
    myOriginalLiteralToken = originalLiteralToken;
    myMode = mode;
  }

  public PhpStringLiteralLexer(@NotNull IElementType originalLiteralToken, int mode) {
    this('\uFFFF', originalLiteralToken, mode);
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myBufferEnd = endOffset;
    myEnd = startOffset;
    locate();
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public IElementType getTokenType() {
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    return myStart;
  }

  @Override
  public int getTokenEnd() {
    return myEnd;
  }

  @Override
  public void advance() {
    locate();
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

  private void locate() {
    myStart = myEnd;
    if (myStart >= myBufferEnd) {
      myTokenType = null;
      return;
    }
    int escapeEnd = escapeEnd(myStart);
    if (escapeEnd > myStart) {
      myEnd = escapeEnd;
      myTokenType = isBadUnicodeEscape(myStart) ? StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN
                                                : StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN;
      return;
    }
    int pos = myStart;
    do {
      char c = myBuffer.charAt(pos);
      pos += c == '\\' && pos + 1 < myBufferEnd ? 2 : 1;
      if (c == myQuoteChar) break;
    }
    while (pos < myBufferEnd && escapeEnd(pos) == pos);
    myEnd = Math.min(pos, myBufferEnd);
    myTokenType = myOriginalLiteralToken;
  }

  /** The end of the escape sequence that starts at the position, or the position itself if none does. */
  private int escapeEnd(int pos) {
    if (myBuffer.charAt(pos) != '\\' || pos + 1 >= myBufferEnd) return pos;
    char c = myBuffer.charAt(pos + 1);
    if (myMode == SINGLE_QUOTED) {
      return c == '\\' || c == '\'' ? pos + 2 : pos;
    }
    switch (c) {
      case 'n': case 't': case 'r': case 'v': case 'e': case 'f': case '\\': case '$': case '"':
        return pos + 2;
      case 'x': {
        int end = pos + 2;
        while (end < myBufferEnd && end < pos + 4 && isHexDigit(myBuffer.charAt(end))) end++;
        return end > pos + 2 ? end : pos;
      }
      case 'u': {
        if (pos + 2 >= myBufferEnd || myBuffer.charAt(pos + 2) != '{') return pos;
        int end = pos + 3;
        while (end < myBufferEnd && myBuffer.charAt(end) != '}' && myBuffer.charAt(end) != myQuoteChar
               && !Character.isWhitespace(myBuffer.charAt(end))) {
          end++;
        }
        return end < myBufferEnd && myBuffer.charAt(end) == '}' ? end + 1 : end;
      }
      default: {
        int end = pos + 1;
        while (end < myBufferEnd && end < pos + 4 && myBuffer.charAt(end) >= '0' && myBuffer.charAt(end) <= '7') end++;
        return end > pos + 1 ? end : pos;
      }
    }
  }

  private boolean isBadUnicodeEscape(int pos) {
    if (myMode != DOUBLE_QUOTED || myBuffer.charAt(pos + 1) != 'u') return false;
    if (myBuffer.charAt(myEnd - 1) != '}' || myEnd - pos < 5) return true;
    for (int i = pos + 3; i < myEnd - 1; i++) {
      if (!isHexDigit(myBuffer.charAt(i))) return true;
    }
    return false;
  }

  private static boolean isHexDigit(char c) {
    return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
  }
}
