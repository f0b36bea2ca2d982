/*
 * Builds the Blade syntax tree from the lexer's token stream in one pass under a root node. Each
 * loop step looks at the current token. Runs of HTML or PHP template text are merged into one
 * leaf, the three delimited text blocks and directives get composite nodes with their parts, and
 * any other token is left as a plain leaf. Missing content is filled with empty nodes and missing
 * closers with error markers, so node shapes stay predictable.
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
    @Override
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        PsiBuilder.Marker bladeDirectivesMarker = builder.mark();

        // Every branch consumes at least one token, which keeps this loop finite.
        while (!builder.eof()) {
            IElementType tokenType = builder.getTokenType();

            if (tokenType == BladeTokenTypes.TEMPLATE_HTML_TEXT || tokenType == BladeTokenTypes.TEMPLATE_PHP_TEXT) {
                parseTemplateCode(builder, tokenType);
            } else if (tokenType == BladeTokenTypes.TEXT_BLOCK_START) {
                parseTextBlock(builder);
            } else if (tokenType == BladeTokenTypes.ESCAPED_TEXT_BLOCK_START) {
                parseEscapedTextBlock(builder);
            } else if (tokenType == BladeTokenTypes.RAW_TEXT_BLOCK_START) {
                parseRawTextBlock(builder);
            } else if (BladeTokenSets.DIRECTIVES.contains(tokenType)) {
                parseDirective(builder);
            } else {
                builder.advanceLexer();
            }
        }

        bladeDirectivesMarker.done(root);
        return builder.getTreeBuilt();
    }

    private static void parseTemplateCode(PsiBuilder builder, IElementType tokenType) {
        PsiBuilder.Marker marker = builder.mark();
        builder.advanceLexer();
        // Merge adjacent html/php text tokens separated only by whitespace into a single token
        int whiteSpacesNumbersBetweenAdjacentTokens;
        while (true) {
            whiteSpacesNumbersBetweenAdjacentTokens = 0;
            // After the first token is consumed, rawLookup counts from the next raw token,
            // whitespace included; this counts the whitespace tokens in a row, so HTML, space,
            // HTML gives 1.
            while (BladeTokenTypes.WHITESPACES.contains(builder.rawLookup(whiteSpacesNumbersBetweenAdjacentTokens))) {
                whiteSpacesNumbersBetweenAdjacentTokens++;
            }

            IElementType nextType = builder.rawLookup(whiteSpacesNumbersBetweenAdjacentTokens);
            // A same-type token after the gap continues the run, so the gap is consumed by one
            // advanceLexer call per counted whitespace token and the scan repeats; anything else
            // ends the run.
            if (nextType == tokenType) {
                for (int i = 0; i < whiteSpacesNumbersBetweenAdjacentTokens; i++) {
                    builder.advanceLexer();
                }
            } else {
                break;
            }
        }
        // collapse turns everything consumed since the mark into a single leaf of the starting
        // token type.
        marker.collapse(tokenType);
    }

    private static void parseTextBlock(PsiBuilder builder) {
        parseTextBlock(builder,
                       BladeTokenTypes.TEXT_BLOCK_CONTENT,
                       BladeTokenTypes.TEXT_BLOCK_END,
                       BladeElementTypes.TEXT_BLOCK,
                       BladeBundle.message("parser.error.displaying.text.should.be.closed")
        );
    }

    private static void parseRawTextBlock(PsiBuilder builder) {
        parseTextBlock(builder,
                       BladeTokenTypes.RAW_TEXT_BLOCK_CONTENT,
                       BladeTokenTypes.RAW_TEXT_BLOCK_END,
                       BladeElementTypes.RAW_TEXT_BLOCK,
                       BladeBundle.message("parser.error.displaying.raw.text.should.be.closed")
        );
    }

    private static void parseEscapedTextBlock(PsiBuilder builder) {
        parseTextBlock(builder,
                       BladeTokenTypes.ESCAPED_TEXT_BLOCK_CONTENT,
                       BladeTokenTypes.ESCAPED_TEXT_BLOCK_END,
                       BladeElementTypes.ESCAPED_TEXT_BLOCK,
                       BladeBundle.message("parser.error.displaying.escaped.text.should.be.closed")
        );
    }

    private static void parseTextBlock(PsiBuilder builder,
                                       IElementType contentTokenType,
                                       IElementType closingTokenType,
                                       IElementType textBlockElementType,
                                       String errorMessage) {
        PsiBuilder.Marker marker = builder.mark();
        // Peeks past the start delimiter before consuming it, to see whether content follows.
        IElementType elementType = builder.lookAhead(1);
        builder.advanceLexer();
        if (elementType == contentTokenType) {
            builder.advanceLexer();
            elementType = builder.getTokenType();
        } else {
            // With no content, an empty content node is still added so every block has the same
            // three-part shape; a block of just its two delimiters gets start, empty content, end.
            PsiBuilder.Marker emptyContent = builder.mark();
            emptyContent.done(contentTokenType);
        }
        if (elementType == closingTokenType) {
            builder.advanceLexer();
        } else {
            // A missing end delimiter becomes a zero-width error at the current position, and the
            // block node is completed anyway.
            PsiBuilder.Marker empty = builder.mark();
            empty.error(errorMessage);
        }
        marker.done(textBlockElementType);
    }

    private static void parseDirective(PsiBuilder builder) {
        PsiBuilder.Marker directiveMarker = builder.mark();
        builder.advanceLexer();
        IElementType tokenType = builder.getTokenType();
        // A stray closing parenthesis is also routed to parameter parsing so it is reported rather
        // than left as a loose token.
        if (tokenType == BladeTokenTypes.DIRECTIVE_LBRACE || tokenType == BladeTokenTypes.DIRECTIVE_RBRACE) {
            parseDirectiveParam(builder);
        }
        directiveMarker.done(BladeElementTypes.DIRECTIVE);
    }

    private static void parseDirectiveParam(PsiBuilder builder) {
        // A closing parenthesis with no opening one is wrapped in an error element, and no
        // DIRECTIVE_PARAMETER node is built.
        if (builder.getTokenType() == BladeTokenTypes.DIRECTIVE_RBRACE) {
            PsiBuilder.Marker emptyLastParam = builder.mark();
            builder.advanceLexer();
            emptyLastParam.error(BladeBundle.message("parser.error.directive.parameter.is.not.opened.with"));
            return;
        }
        PsiBuilder.Marker paramMarker = builder.mark();
        builder.advanceLexer();
        IElementType tokenType = builder.getTokenType();
        if (BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT == tokenType) {
            builder.advanceLexer();
        } else {
            // insert an empty parameter content element when the parameter has no content
            builder.mark().done(BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT);
        }
        if (builder.getTokenType() == BladeTokenTypes.DIRECTIVE_RBRACE) {
            builder.advanceLexer();
        } else {
            // An unclosed parameter gets a zero-width error, yet the parameter node is still
            // completed over what was consumed.
            PsiBuilder.Marker emptyClosingParenthesis = builder.mark();
            emptyClosingParenthesis.error(BladeBundle.message("parser.error.directive.parameter.is.not.closed.with"));
        }

        paramMarker.done(BladeElementTypes.DIRECTIVE_PARAMETER);
    }
}
