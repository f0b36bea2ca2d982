package com.jetbrains.php.lang.lexer;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PHP lexer that can be started in a specific lexical state,
 * after which its behavior does not differ from the original one.
 */
public class PhpCodeFragmentLexer extends PhpLexer {
  private final int myCustomInitialState;

  public PhpCodeFragmentLexer() {
    this(false);
  }

  /** The project's settings do not change how PHP is lexed, so a lexer for a project is the plain one. */
  public PhpCodeFragmentLexer(@Nullable Project project) {
    this(false);
  }

  public PhpCodeFragmentLexer(boolean startInPhpMode, @Nullable Project project) {
    this(startInPhpMode);
  }

  public PhpCodeFragmentLexer(boolean startInPhpMode) {
    // Uses custom initial state 2, so a start with state 0 begins in state 2.
    this(startInPhpMode, 2);
  }


  /**
   * @param customInitialState state used whenever the lexer is started with initial state 0
   */
  public PhpCodeFragmentLexer(boolean startInPhpMode, int customInitialState) {
    super(startInPhpMode, customInitialState);
    myCustomInitialState = customInitialState;
  }


  /**
   * {@inheritDoc}
   *
   * @param initialState if 0 then {@link #myCustomInitialState} will be used anyway
   */
  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // A start at state 0 is redirected to the custom state; any nonzero state passes through
    // unchanged.
    super.start(buffer, startOffset, endOffset, initialState == 0 ? myCustomInitialState : initialState);
  }
}
