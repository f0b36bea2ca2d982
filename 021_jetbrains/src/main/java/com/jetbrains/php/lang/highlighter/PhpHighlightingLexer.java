/*
 * Produces the lexer used for PHP highlighting by stacking sub-lexers over chosen token types of a
 * flex-based PHP lexer. When enabled, doc comments are re-lexed by a PhpDoc lexer, and that
 * lexer's comment data spans are re-lexed by the HTML highlighting lexer. Double- and
 * single-quoted string literals each get their own PhpStringLiteralLexer layer. getTokenType then
 * swaps two PhpDoc token types for editor variants.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.StdFileTypes;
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
    // Doc comment tokenization is on by default.
    this(true);
  }

  public PhpHighlightingLexer(boolean tokenizeDocComments) {
    super(new FlexAdapter(new _PhpLexer(true, true, true, true)));

    if (tokenizeDocComments) {
      LayeredLexer docLexer = new LayeredLexer(new PhpDocLexer());
      // The doc layer starts at a DOC_COMMENT token and stops after it emits DOC_COMMENT_END, so
      // tokens after the comment return to the PHP lexer.
      registerSelfStoppingLayer(docLexer, new IElementType[]{PhpDocElementTypes.DOC_COMMENT}, new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_END});
      Lexer lexer = getHtmlHighlightingLexer();
      docLexer.registerLayer(lexer, new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_DATA});
    }

    // The two string layers differ only in the token type they cover and their final argument.
    registerLayer(new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL, 2),
                  new IElementType[]{PhpTokenTypes.STRING_LITERAL});
    registerLayer(new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1),
                  new IElementType[]{PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE});
  }

  private static Lexer getHtmlHighlightingLexer() {
    // Null project and file are passed, so the HTML highlighter is obtained without any file
    // context.
    return SyntaxHighlighterFactory.getSyntaxHighlighter(StdFileTypes.HTML.getLanguage(), null, null).getHighlightingLexer();
  }

  @Override
  public IElementType getTokenType() {
    // Only DOC_IDENTIFIER and DOC_TAG_NAME are replaced with their FOR_EDITOR counterparts; all
    // other tokens pass through unchanged.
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
