/*
 * Builds the syntax tree of a Blade template from lexer tokens. parse wraps everything in a root
 * node and one INJECTION_HOST node, then dispatches on each token. A run of template text becomes
 * one leaf, and echo blocks become text block nodes. Directives become DIRECTIVE nodes with an
 * optional DIRECTIVE_PARAMETER, and @php ... @endphp is grouped into a block. Missing pieces get
 * empty placeholder nodes or error nodes instead of ending the parse.
 */
package com.jetbrains.php.blade.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.psi.BladeTokenSets;

import org.jetbrains.annotations.NotNull;

import static com.jetbrains.php.blade.psi.BladeTokenTypes.*;

public class BladeParser implements PsiParser {

  @Override
  @NotNull
  public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    // The markers close inner first, hostMarker before fileMarker, because PsiBuilder markers must
    // be completed in nested order.
    PsiBuilder.Marker fileMarker = builder.mark();
    // The template lies in one injection host, so the injector makes all its PHP one file with one scope.
    PsiBuilder.Marker hostMarker = builder.mark();

    while (!builder.eof()) {
      IElementType tokenType = builder.getTokenType();
      if (tokenType == TEMPLATE_HTML_TEXT || tokenType == TEMPLATE_PHP_TEXT) {
        parseTemplateCode(builder, tokenType);
      } else if (tokenType == TEXT_BLOCK_START) {
        parseTextBlock(builder);
      } else if (tokenType == ESCAPED_TEXT_BLOCK_START) {
        parseEscapedTextBlock(builder);
      } else if (tokenType == RAW_TEXT_BLOCK_START) {
        parseRawTextBlock(builder);
      } else if (BladeTokenSets.DIRECTIVES.contains(tokenType)) {
        parseDirective(builder);
      } else {
        // Any other token stays a plain leaf under the injection host.
        builder.advanceLexer();
      }
    }

    hostMarker.done(BladeElementTypes.INJECTION_HOST);
    fileMarker.done(root);
    return builder.getTreeBuilt();
  }

  /**
   * Merges consecutive pieces of the same template text type, including the whitespace between
   * them, into one leaf.
   */
  private static void parseTemplateCode(PsiBuilder builder, IElementType type) {
    // HTML text stands in an INJECTABLE_TEMPLATE_HTML element, in which the injector finds the PHP of component attributes.
    PsiBuilder.Marker htmlMarker = type == TEMPLATE_HTML_TEXT ? builder.mark() : null;
    PsiBuilder.Marker codeMarker = builder.mark();
    builder.advanceLexer();

    while (true) {
      // Figure out how much whitespace is in raw lexer lookup.
      int index = 0;
      // rawLookup also sees whitespace tokens, so index counts the whitespace tokens before the
      // next other token.
      while (WHITESPACES.contains(builder.rawLookup(index))) {
        index++;
      }

      IElementType element = builder.rawLookup(index);
      // Example: HTML text, one whitespace token, then HTML text gives index 1. The token after
      // matches, so the builder advances once and the check repeats. Any other token ends the run.
      if (element == type) {
        // Found the same type, just fast-forward skipping WS in mean time.
        for (int i = 0; i < index; ++i) {
          builder.advanceLexer();
        }
      } else {
        break;
      }
    }

    // collapse makes everything consumed since the mark a single leaf of the given type.
    codeMarker.collapse(type);
    if (htmlMarker != null) htmlMarker.done(BladeElementTypes.INJECTABLE_TEMPLATE_HTML);
  }

  private static void parseTextBlock(PsiBuilder builder) {
    parseTextBlock(builder,
        TEXT_BLOCK_CONTENT, TEXT_BLOCK_END,
        BladeElementTypes.TEXT_BLOCK,
        BladeBundle.message("parser.error.displaying.text.should.be.closed"));
  }

  private static void parseRawTextBlock(PsiBuilder builder) {
    parseTextBlock(builder,
        RAW_TEXT_BLOCK_CONTENT, RAW_TEXT_BLOCK_END,
        BladeElementTypes.RAW_TEXT_BLOCK,
        BladeBundle.message("parser.error.displaying.raw.text.should.be.closed"));
  }

  private static void parseEscapedTextBlock(PsiBuilder builder) {
    parseTextBlock(builder,
        ESCAPED_TEXT_BLOCK_CONTENT, ESCAPED_TEXT_BLOCK_END,
        BladeElementTypes.ESCAPED_TEXT_BLOCK,
        BladeBundle.message("parser.error.displaying.escaped.text.should.be.closed"));
  }

  /**
   * This is shared by the three echo forms; the result always has a content child, followed by
   * either the end token or an error.
   */
  private static void parseTextBlock(PsiBuilder builder, IElementType content, IElementType end,
                                     IElementType resultElementType, String closingErrorMessage) {
    PsiBuilder.Marker displayingText = builder.mark();

    // The token after the opening is read before advancing. When content is absent, this same
    // value is checked as the end, so a start token directly followed by an end token still closes
    // normally.
    IElementType type = builder.lookAhead(1);

    // Open.
    builder.advanceLexer();

    if (type == content) {
      // Body.
      builder.advanceLexer();
      type = builder.getTokenType();
    } else {
      // An empty content node gives the block the same shape whether or not it holds text.
      builder.mark().done(content);
    }

    if (type == end) {
      // Close.
      builder.advanceLexer();
    } else {
      // An empty error element marks the missing end at the current position and consumes nothing.
      builder.mark().error(closingErrorMessage);
    }

    displayingText.done(resultElementType);
  }

  private static void parseDirective(PsiBuilder builder) {
    if (builder.getTokenType() == PHP_DIRECTIVE) {
      parsePhpBlock(builder);
    } else {
      parseBasicDirective(builder);
    }
  }

  private static void parsePhpBlock(PsiBuilder builder) {
    PsiBuilder.Marker phpDirectiveMarker = builder.mark();
    // A brace right after @php means the inline form, which is left as a plain DIRECTIVE with no
    // block.
    boolean hasParameter = parseBasicDirective(builder);
    if (hasParameter) {
      // Inline form, no block to build.
      phpDirectiveMarker.drop();
    } else {
      // Block form: @php ... @endphp
      if (builder.getTokenType() == PHP_DIRECTIVE_CONTENT) {
        PsiBuilder.Marker phpContentMarker = builder.mark();
        builder.advanceLexer();
        phpContentMarker.collapse(PHP_DIRECTIVE_CONTENT);
      }

      if (builder.getTokenType() == ENDPHP_DIRECTIVE) {

        // Closing.
        parseBasicDirective(builder);
        phpDirectiveMarker.done(BladeElementTypes.PHP_DIRECTIVE_BLOCK);
      } else {
        // The whole marked range, the @php directive plus any content, becomes an error element.
        phpDirectiveMarker.error(BladeBundle.message("parser.error.php.block.should.be.closed.with.endphp"));
      }
    }
  }

  private static boolean parseBasicDirective(PsiBuilder builder) {
    PsiBuilder.Marker directiveMarker = builder.mark();

    // Skip directive name.
    builder.advanceLexer();

    boolean hasBrace = false;
    IElementType tokenType = builder.getTokenType();
    // A right brace here is also routed to parseDirectiveParam so it can be flagged, and this path
    // still returns true.
    if (tokenType == DIRECTIVE_LBRACE || tokenType == DIRECTIVE_RBRACE) {
      parseDirectiveParam(builder);
      hasBrace = true;
    }

    directiveMarker.done(BladeElementTypes.DIRECTIVE);
    return hasBrace;
  }

  private static void parseDirectiveParam(PsiBuilder builder) {
    if (builder.getTokenType() == DIRECTIVE_RBRACE) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      // A stray closing brace becomes an error element, and no DIRECTIVE_PARAMETER is built.
      marker.error(BladeBundle.message("parser.error.directive.parameter.is.not.opened.with"));

      return;
    }

    // This directive has parameter which may be closed or not.
    PsiBuilder.Marker parameterMarker = builder.mark();

    // Opening.
    builder.advanceLexer();

    IElementType type = builder.getTokenType();
    if (DIRECTIVE_PARAMETER_CONTENT == type) {
      builder.advanceLexer();
    } else {
      // Empty parentheses still get a content node, so a parameter always has a content child.
      builder.mark().done(DIRECTIVE_PARAMETER_CONTENT);
    }

    // Close.
    if (builder.getTokenType() == DIRECTIVE_RBRACE) {
      builder.advanceLexer();
    } else {
      // When the right brace is missing, an error element is added and the parameter node still
      // ends here.
      builder.mark().error(BladeBundle.message("parser.error.directive.parameter.is.not.closed.with"));
    }

    parameterMarker.done(BladeElementTypes.DIRECTIVE_PARAMETER);
  }
}
