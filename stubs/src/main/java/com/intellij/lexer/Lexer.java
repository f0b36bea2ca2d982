// Stand-in for the IDE platform's Lexer: the contract every lexer keeps (start over a range, step token by token).
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The shorter start forms begin in state 0, the one-argument form over the whole buffer; token
 * text is cut from the buffer.
 */
public abstract class Lexer {
  public abstract void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState);

  public final void start(@NotNull CharSequence buf, int start, int end) {
    start(buf, start, end, 0);
  }

  public final void start(@NotNull CharSequence buf) {
    start(buf, 0, buf.length(), 0);
  }

  @NotNull
  public CharSequence getTokenSequence() {
    return getBufferSequence().subSequence(getTokenStart(), getTokenEnd());
  }

  @NotNull
  public String getTokenText() {
    return getTokenSequence().toString();
  }

  public abstract int getState();

  @Nullable
  public abstract IElementType getTokenType();

  public abstract int getTokenStart();

  public abstract int getTokenEnd();

  public abstract void advance();

  @NotNull
  public abstract LexerPosition getCurrentPosition();

  public abstract void restore(@NotNull LexerPosition position);

  @NotNull
  public abstract CharSequence getBufferSequence();

  public abstract int getBufferEnd();
}
