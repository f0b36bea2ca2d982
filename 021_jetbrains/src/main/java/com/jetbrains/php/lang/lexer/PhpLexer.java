/*
 * Wraps the generated _PhpLexer scanner so that adjacent LINE_COMMENT tokens come out as one
 * merged token. The shorter constructors default startState to 0 and enable ASP, short and echo
 * tags.
 */
package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.psi.tree.TokenSet;

public class PhpLexer extends MergingLexerAdapter {

  /**
   * LINE_COMMENT is the only token type merged.
   */
  private static TokenSet ourTokensToMerge = TokenSet.create(PhpTokenTypes.LINE_COMMENT);

  public PhpLexer(boolean hMode) {
    this(hMode, 0);
  }

  public PhpLexer(boolean hMode, int startState) {
    this(hMode, startState, true, true, true);
  }

  public PhpLexer(boolean hMode, int startState, boolean enableASPTags, boolean enableShortTags, boolean enableEchoTags) {
    super(new FlexAdapter(new _PhpLexer(hMode, startState, enableASPTags, enableShortTags, enableEchoTags)), ourTokensToMerge);
  }
}
