/*
 * Colours PHPT text using the PHPT lexer. A token is shown in the platform's keyword colour when
 * its type's string form is a key of the shared, case-insensitive keyword map, and it gets no
 * attributes otherwise.
 */
package com.jetbrains.php.phpt.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.phpt.lexer.PhpTLexer;

import org.jetbrains.annotations.NotNull;

public class PhpTSyntaxHighlighter implements SyntaxHighlighter {
  protected static final TextAttributesKey[] EMPTY = TextAttributesKey.EMPTY_ARRAY;
  public static final TextAttributesKey KEYWORD = TextAttributesKey.createTextAttributesKey("KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);

  @NotNull
  @Override
  public Lexer getHighlightingLexer() {
    // A fresh lexer is returned on each call.
    return new PhpTLexer();
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(final IElementType tokenType) {
    // The lookup compares by the token type's toString text, ignoring case, and not by the
    // IElementType objects stored in the map.
    if (PhpTLexer.getKeywordMap().containsKey(tokenType.toString())) {
      return SyntaxHighlighterBase.pack(KEYWORD);
    }
    return EMPTY;
  }
}
