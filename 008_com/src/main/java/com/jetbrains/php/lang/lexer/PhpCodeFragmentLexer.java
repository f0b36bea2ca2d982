/*
 * A PHP lexer whose start() replaces a requested initial state of 0 with the state given at
 * construction, so a code fragment is lexed from that chosen state.
 */
package com.jetbrains.php.lang.lexer;

import org.jetbrains.annotations.NotNull;

public class PhpCodeFragmentLexer extends PhpLexer {

  private int myCustomInitialState;

  public PhpCodeFragmentLexer() {
    this(false, 2);
  }

  public PhpCodeFragmentLexer(final boolean hMode, final int startState) {
    super(hMode, startState);
    myCustomInitialState = startState;
  }

  @Override
  public void start(@NotNull final CharSequence buffer, final int startOffset, final int endOffset, final int initialState) {
    // Any nonzero state from the caller still takes precedence.
    super.start(buffer, startOffset, endOffset, (initialState == 0 ? myCustomInitialState : initialState));
  }
}
