/*
 * Builds a flat syntax tree for a Blade template from the lexer's token stream. The loop in parse
 * looks at the current token and hands it to a helper that wraps one construct in a marker; any
 * other token is stepped over and left as a bare leaf. The three kinds of text block share one
 * routine that expects start, content and end tokens, and inserts an empty content node or an
 * error where a piece is missing. Each helper consumes at least one token, so the loop always
 * reaches end of file.
 */
package com.jetbrains.php.blade.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import org.jetbrains.annotations.NotNull;

public class BladeParser implements PsiParser {
  @NotNull
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    // The root marker is opened before the first token and closed only after end of file, so every
    // node built below nests under the root element.
    final PsiBuilder.Marker rootMarker = builder.mark();
    while (!builder.eof()) {
      final IElementType tokenType = builder.getTokenType();
      if (tokenType == BladeTokenTypes.TEMPLATE_HTML_TEXT || tokenType == BladeTokenTypes.TEMPLATE_PHP_TEXT) {
        parseTemplateCode(builder, tokenType);
      }
      else if (tokenType == BladeTokenTypes.TEXT_BLOCK_START) {
        parseTextBlock(builder);
      }
      else if (tokenType == BladeTokenTypes.ESCAPED_TEXT_BLOCK_START) {
        parseEscapedTextBlock(builder);
      }
      else if (tokenType == BladeTokenTypes.RAW_TEXT_BLOCK_START) {
        parseRawTextBlock(builder);
      }
      else if (BladeTokenSets.DIRECTIVES.contains(tokenType)) {
        parseDirective(builder);
      }
      else {
        // Advancing here is what keeps the loop from spinning forever on a token no branch
        // recognises.
        builder.advanceLexer();
      }
    }
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }

  /**
   * Marking one token and collapsing the marker turns that token into a single leaf of the same
   * type rather than a composite node.
   */
  private static void parseTemplateCode(PsiBuilder builder, IElementType type) {
    final PsiBuilder.Marker outerType = builder.mark();
    builder.advanceLexer();
    outerType.collapse(type);
  }

  private static void parseTextBlock(PsiBuilder builder) {
    parseTextBlock(builder, BladeTokenTypes.TEXT_BLOCK_CONTENT, BladeTokenTypes.TEXT_BLOCK_END, BladeElementTypes.TEXT_BLOCK, BladeBundle.message("parser.error.displaying.text.should.be.closed.with"));
  }

  private static void parseRawTextBlock(PsiBuilder builder) {
    parseTextBlock(builder, BladeTokenTypes.RAW_TEXT_BLOCK_CONTENT, BladeTokenTypes.RAW_TEXT_BLOCK_END, BladeElementTypes.RAW_TEXT_BLOCK, BladeBundle.message("parser.error.displaying.raw.text.should.be.closed.with"));
  }

  private static void parseEscapedTextBlock(PsiBuilder builder) {
    parseTextBlock(builder, BladeTokenTypes.ESCAPED_TEXT_BLOCK_CONTENT, BladeTokenTypes.ESCAPED_TEXT_BLOCK_END, BladeElementTypes.ESCAPED_TEXT_BLOCK, BladeBundle.message("parser.error.displaying.escaped.text.should.be.closed.with"));
  }

  /**
   * For `{{ $x }}` the start, content and end tokens all land in one block node. For `{{}}` an
   * empty content node is inserted after the start. If the end is missing, an error sits at that
   * point and the block stops there, leaving the next token to the main loop.
   */
  private static void parseTextBlock(PsiBuilder builder, IElementType content, IElementType end, IElementType resultElementType, String closingErrorMessage) {
    final PsiBuilder.Marker textBlockMarker = builder.mark();
    // The token after the start is read before advancing, so t describes what follows the opening
    // delimiter.
    IElementType t = builder.lookAhead(1);
    builder.advanceLexer();
    if (t == content) {
      builder.advanceLexer();
      // t is re-read so the end check looks at the token after the content.
      t = builder.getTokenType();
    }
    else {
      // A zero-width content node keeps the block's children in the same start, content, end shape
      // for code that walks the tree.
      builder.mark().done(content);
    }
    if (t == end) {
      builder.advanceLexer();
    }
    else {
      builder.mark().error(closingErrorMessage);
    }
    textBlockMarker.done(resultElementType);
  }

  /**
   * A closing brace right after the directive is also routed to the parameter parser, so that it
   * gets reported as an error.
   */
  private static void parseDirective(PsiBuilder builder) {
    final PsiBuilder.Marker directiveMarker = builder.mark();
    builder.advanceLexer();

    final IElementType type = builder.getTokenType();
    if (type == BladeTokenTypes.DIRECTIVE_LBRACE || type == BladeTokenTypes.DIRECTIVE_RBRACE) {
      parseDirectiveParam(builder);
    }
    directiveMarker.done(BladeElementTypes.DIRECTIVE);
  }

  private static void parseDirectiveParam(PsiBuilder builder) {
    // A closing brace with no opening one is consumed and wrapped in an error element, and no
    // parameter node is built.
    if (builder.getTokenType() == BladeTokenTypes.DIRECTIVE_RBRACE) {
      final PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.error(BladeBundle.message("parser.error.directive.parameter.is.not.opened.with"));
    }
    else {
      // The current token here is the opening brace, since the caller only calls this for one of
      // the two brace types.
      final PsiBuilder.Marker directiveParameterMarker = builder.mark();
      builder.advanceLexer();
      final IElementType t = builder.getTokenType();

      if (BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT == t) {
        builder.advanceLexer();
      }
      else {
        // Missing parameter text still yields an empty content node, so the parameter node always
        // has a content child.
        builder.mark().done(BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT);
      }

      if (builder.getTokenType() == BladeTokenTypes.DIRECTIVE_RBRACE) {
        builder.advanceLexer();
      }
      else {
        // The error is zero-width and nothing is consumed, so the parameter node ends before
        // whatever token follows.
        builder.mark().error(BladeBundle.message("parser.error.directive.parameter.is.not.closed.with"));
      }
      directiveParameterMarker.done(BladeElementTypes.DIRECTIVE_PARAMETER);
    }
  }
}
