/*
 * Builds the editor highlighting lexer for PHP by stacking sub-lexers over a base PHP lexer.
 * Tokens the base lexer marks as PHPDoc comments are re-lexed by a PHPDoc lexer, which in turn
 * hands the comment's text tokens to the HTML highlighting lexer. Double- and single-quoted string
 * literal tokens are each re-lexed by their own string-literal lexer. All layers are registered
 * once in the constructor, and getTokenType then swaps two PHPDoc token types for their editor
 * variants.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.lexer.PhpStringLiteralLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

public class PhpHighlightingLexer extends LayeredLexer {
  public PhpHighlightingLexer() {
    this(null);
  }

  public PhpHighlightingLexer(Lexer base) {
    // A null base falls back to the generated PHP lexer wrapped in a FlexAdapter, which is what
    // the no-argument constructor relies on.
    super(base != null ? base : new FlexAdapter(new _PhpLexer(true, true, true)));

    final LayeredLexer docLexer = new LayeredLexer(new PhpDocLexer());
    // Self-stopping: the PHPDoc lexer takes over at a DOC_COMMENT token and keeps lexing until it
    // emits DOC_COMMENT_END itself.
    registerSelfStoppingLayer(docLexer,
                              new IElementType[]{PhpDocElementTypes.DOC_COMMENT},
                              new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_END});

    final Lexer lexer = getHtmlHighlightingLexer();

    // HTML highlighting inside PHPDoc comment text
    docLexer.registerLayer(lexer, new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_DATA});


    final IElementType STR_TYPE = PhpTokenTypes.STRING_LITERAL;
    final IElementType SQUOTE_TYPE = PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE;
    // Each layer is keyed to the same token type its lexer is built for; the two calls differ only
    // in that type and the final number.
    registerLayer(new PhpStringLiteralLexer('\uFFFF', STR_TYPE, 2),
                  STR_TYPE);
    registerLayer(new PhpStringLiteralLexer('\uFFFF', SQUOTE_TYPE, 1),
                  SQUOTE_TYPE);

  }

  private static Lexer getHtmlHighlightingLexer() {
    SyntaxHighlighter syntaxHighlighter =
      SyntaxHighlighterFactory.getSyntaxHighlighter(StdFileTypes.HTML.getLanguage(), null, null);
    return syntaxHighlighter.getHighlightingLexer();
  }

  @Override
  public IElementType getTokenType() {
    // Only DOC_IDENTIFIER and DOC_TAG_NAME are remapped; every other token passes through
    // unchanged.
    IElementType tokenType = super.getTokenType();
    if (tokenType == PhpDocTokenTypes.DOC_IDENTIFIER) {
      tokenType = PhpDocTokenTypes.DOC_IDENTIFIER_FOR_EDITOR;
    }
    else if (tokenType == PhpDocTokenTypes.DOC_TAG_NAME) {
      tokenType = PhpDocTokenTypes.DOC_TAG_NAME_FOR_EDITOR;
    }
    return tokenType;
  }
}
