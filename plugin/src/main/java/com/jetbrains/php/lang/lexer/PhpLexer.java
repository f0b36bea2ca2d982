/*
 * Adapts the generated flex lexer to the platform lexer interface, merging each run of adjacent
 * line-comment tokens into one token.
 */
package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.psi.tree.TokenSet;

public class PhpLexer extends MergingLexerAdapter {
  private static final boolean ASP_T = Boolean.getBoolean("com.jetbrains.php.lexer.aspT");

  public static TokenSet ourTokensToMerge = TokenSet.create(PhpTokenTypes.LINE_COMMENT);

  public PhpLexer(final boolean hMode) {
    this(hMode, 0);
  }

  /**
   * Delegates with shortT and echoT both true; the one-argument form also starts in state 0.
   */
  public PhpLexer(final boolean hMode, final int startState) {
    this(hMode, startState, true, true);
  }

  public PhpLexer(final boolean hMode, final int startState, final boolean shortT, final boolean echoT) {
    super(new FlexAdapter(new _PhpLexer(hMode, startState, shortT, echoT)), ourTokensToMerge);
  }
}
