/*
 * Tokenises PHPDoc text by wrapping the _PhpDocLexer scanner in a FlexAdapter and merging runs of
 * text, whitespace, ignored and phpDocSpecialTag tokens.
 */
package com.jetbrains.php.lang.documentation.phpdoc.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;

import org.jetbrains.annotations.NotNull;

public class PhpDocLexer extends MergingLexerAdapter {

  /**
   * Consecutive tokens of the same type in this set come out as one token, so three DOC_TEXT
   * tokens in a row become one.
   */
  private static final TokenSet TOKENS_TO_MERGE = TokenSet.create(PhpDocTokenTypes.DOC_TEXT,
                                                           PhpDocTokenTypes.DOC_WHITESPACE, 
                                                           PhpDocTokenTypes.DOC_IGNORED, 
                                                           PhpDocStubElementTypes.phpDocSpecialTag);

  public PhpDocLexer() {
    super(getBaseLexer(), TOKENS_TO_MERGE);
  }

  @NotNull
  public static FlexAdapter getBaseLexer() {
    // Builds a fresh scanner on each call, so no two lexers share scanner state.
    return new FlexAdapter(new _PhpDocLexer());
  }
}
