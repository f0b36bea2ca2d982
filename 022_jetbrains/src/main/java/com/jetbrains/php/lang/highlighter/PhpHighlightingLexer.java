/*
 * Builds the lexer used to highlight PHP by stacking layers on a base PHP flex lexer. A
 * doc-comment lexer takes over from a DOC_COMMENT token, an HTML highlighting lexer splits the
 * text inside doc comments, and string-literal lexers split double- and single-quoted strings.
 * getTokenType then swaps two doc token types for their editor variants.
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
    super(new FlexAdapter(new _PhpLexer(true, true, true)));

    LayeredLexer docLexer = new LayeredLexer(new PhpDocLexer());
    // A self-stopping layer starts at a DOC_COMMENT token and keeps lexing until the doc lexer
    // emits DOC_COMMENT_END, rather than being limited to one base token.
    registerSelfStoppingLayer(docLexer, new IElementType[]{PhpDocElementTypes.DOC_COMMENT}, new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_END});

    final Lexer lexer = getHtmlHighlightingLexer();

    // The HTML lexer is registered on the doc lexer, not on this one. That way HTML markup, such
    // as the <a> tag in the demo doc comment, is split only inside doc comment data.
    docLexer.registerLayer(lexer, PhpDocTokenTypes.DOC_COMMENT_DATA);

    registerLayer(
      new PhpStringLiteralLexer('\uFFFF', PhpTokenTypes.STRING_LITERAL, 2),
      PhpTokenTypes.STRING_LITERAL
    );
    registerLayer(
      new PhpStringLiteralLexer('\uFFFF', PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1),
      PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE
    );
  }

  private static Lexer getHtmlHighlightingLexer() {
    // Passes null for both project and file, so the HTML highlighter is looked up by language
    // alone.
    return SyntaxHighlighterFactory.getSyntaxHighlighter(StdFileTypes.HTML.getLanguage(), null, null).getHighlightingLexer();
  }

  // Doc identifiers and tag names are mapped to their editor-specific token types
  @Override
  public IElementType getTokenType() {
    IElementType tokenType = super.getTokenType();

    if (tokenType == PhpDocTokenTypes.DOC_IDENTIFIER) {
      tokenType = PhpDocTokenTypes.DOC_IDENTIFIER_FOR_EDITOR;
    } else if (tokenType == PhpDocTokenTypes.DOC_TAG_NAME) {
      tokenType = PhpDocTokenTypes.DOC_TAG_NAME_FOR_EDITOR;
    }

    // Any other token type is returned unchanged from the active layer.
    return tokenType;
  }
}
