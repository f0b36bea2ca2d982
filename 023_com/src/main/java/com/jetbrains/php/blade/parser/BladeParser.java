/*
 * Builds the Blade PSI tree from the lexer's tokens in one forward pass under a single root
 * marker. The loop dispatches on the current token: runs of template text are merged, the three
 * text-block kinds share one parser, directives become DIRECTIVE nodes with an optional
 * DIRECTIVE_PARAMETER, and any other token is left as a loose leaf. Only the PHP directive forms a
 * block reaching to its ENDPHP; other openers and closers are emitted as flat, unpaired directive
 * nodes. Malformed input produces error elements instead of exceptions, so parsing always runs to
 * eof.
 */
package com.jetbrains.php.blade.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import org.jetbrains.annotations.NotNull;

import static com.jetbrains.php.blade.parser.BladeElementTypes.DIRECTIVE;
import static com.jetbrains.php.blade.parser.BladeElementTypes.DIRECTIVE_PARAMETER;
import static com.jetbrains.php.blade.parser.BladeElementTypes.ESCAPED_TEXT_BLOCK;
import static com.jetbrains.php.blade.parser.BladeElementTypes.PHP_DIRECTIVE_BLOCK;
import static com.jetbrains.php.blade.parser.BladeElementTypes.RAW_TEXT_BLOCK;
import static com.jetbrains.php.blade.parser.BladeElementTypes.TEXT_BLOCK;
import static com.jetbrains.php.blade.psi.BladeTokenSets.DIRECTIVES;
import static com.jetbrains.php.blade.psi.BladeTokenTypes.*;

public class BladeParser implements PsiParser {
    @Override
    public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
        PsiBuilder.Marker rootMarker = builder.mark();

        // Each branch consumes at least its first token, so the loop always moves forward and ends
        // at eof.
        while (!builder.eof()) {
            IElementType tokenType = builder.getTokenType();

            if (tokenType == TEMPLATE_HTML_TEXT || tokenType == BladeTokenTypes.TEMPLATE_PHP_TEXT) {
                parseTemplateCode(builder, tokenType);
            } else if (tokenType == TEXT_BLOCK_START) {
                parseTextBlock(builder);
            } else if (tokenType == ESCAPED_TEXT_BLOCK_START) {
                parseEscapedTextBlock(builder);
            } else if (tokenType == RAW_TEXT_BLOCK_START) {
                parseRawTextBlock(builder);
            } else {
                if (DIRECTIVES.contains(tokenType)) {
                    parseDirective(builder);
                } else {
                    // Unrecognised tokens are consumed without a wrapping node and remain direct
                    // children of the root.
                    builder.advanceLexer();
                }
            }
        }
        rootMarker.done(root);
        return builder.getTreeBuilt();
    }

    /**
     * After the first token, consumption continues while the next raw token that is not whitespace
     * has the same type. Everything consumed since the mark is then collapsed into one leaf of
     * that type. rawLookup is used so that whitespace tokens can be counted.
     */
    private static void parseTemplateCode(PsiBuilder builder, IElementType type) {
        PsiBuilder.Marker codeMarker = builder.mark();
        builder.advanceLexer();
        for (; ; ) {
            int i = 0;
            while (WHITESPACES.contains(builder.rawLookup(i))) {
                i++;
            }
            if (builder.rawLookup(i) == type) {
                for (int j = 0; j < i; j++) {
                    builder.advanceLexer();
                }
            } else {
                codeMarker.collapse(type);
                return;
            }
        }
    }

    private static void parseTextBlock(PsiBuilder builder) {
        parseTextBlock(builder, TEXT_BLOCK_CONTENT, TEXT_BLOCK_END, TEXT_BLOCK,
                BladeBundle.message("parser.error.displaying.text.should.be.closed"));
    }

    private static void parseRawTextBlock(PsiBuilder builder) {
        parseTextBlock(builder, RAW_TEXT_BLOCK_CONTENT, RAW_TEXT_BLOCK_END, RAW_TEXT_BLOCK,
                BladeBundle.message("parser.error.displaying.raw.text.should.be.closed"));
    }

    private static void parseEscapedTextBlock(PsiBuilder builder) {
        parseTextBlock(builder, ESCAPED_TEXT_BLOCK_CONTENT, ESCAPED_TEXT_BLOCK_END, ESCAPED_TEXT_BLOCK,
                BladeBundle.message("parser.error.displaying.escaped.text.should.be.closed"));
    }

    /**
     * Expects START, CONTENT, END. A missing piece does not stop the node: missing content becomes
     * an empty CONTENT node, and a missing end becomes an empty error marker. For example, START
     * followed by END yields START, empty CONTENT, END inside resultElementType.
     */
    private static void parseTextBlock(PsiBuilder builder, IElementType content, IElementType end, IElementType resultElementType,
                                       String closingErrorMessage) {
        PsiBuilder.Marker placeholder = builder.mark();
        // Taken before advancing, so this is the token right after the start token.
        IElementType nextType = builder.lookAhead(1);

        builder.advanceLexer();

        if (nextType == content) {
            builder.advanceLexer();
            // Re-read after consuming the content so the end check tests the token that follows
            // it.
            nextType = builder.getTokenType();
        } else {
            PsiBuilder.Marker marker = builder.mark();
            // The marker is done straight after mark, making a zero-length node that keeps the
            // block's child layout the same whether or not content is present.
            marker.done(content);
        }
        if (nextType == end) {
            builder.advanceLexer();
        } else {
            PsiBuilder.Marker marker = builder.mark();
            marker.error(closingErrorMessage);
        }
        placeholder.done(resultElementType);
    }

    /**
     * PHP_DIRECTIVE gets special handling because its bodyless form wraps raw PHP up to ENDPHP.
     * Every other directive is a single node.
     */
    private static void parseDirective(PsiBuilder builder) {
        if (builder.getTokenType() == PHP_DIRECTIVE) {
            parsePhpBlock(builder);
        } else {
            parseBasicDirective(builder);
        }
    }

    /**
     * With a parameter, or a stray ")", the directive is treated as self-contained and the outer
     * marker is dropped. Otherwise the content and the ENDPHP directive are wrapped together in
     * PHP_DIRECTIVE_BLOCK. If ENDPHP is missing, everything consumed so far becomes an error
     * element instead.
     */
    private static void parsePhpBlock(PsiBuilder builder) {
        PsiBuilder.Marker phpDirectiveMarker = builder.mark();
        boolean hasParameter = parseBasicDirective(builder);
        if (hasParameter) {
            phpDirectiveMarker.drop();
            return;
        }

        if (builder.getTokenType() == PHP_DIRECTIVE_CONTENT) {
            PsiBuilder.Marker phpDirectiveContentMarker = builder.mark();
            builder.advanceLexer();
            phpDirectiveContentMarker.collapse(PHP_DIRECTIVE_CONTENT);
        }
        if (builder.getTokenType() == ENDPHP_DIRECTIVE) {
            parseBasicDirective(builder);
            phpDirectiveMarker.done(PHP_DIRECTIVE_BLOCK);
        } else {
            phpDirectiveMarker.error(BladeBundle.message("parser.error.php.block.should.be.closed.with.endphp"));
        }
    }

    /**
     * Consumes the directive token and then, if a brace follows, its parameter. The return value
     * is true for either brace type, because a stray ")" is handled inside parseDirectiveParam
     * too.
     */
    private static boolean parseBasicDirective(PsiBuilder builder) {
        boolean hasParam = false;
        PsiBuilder.Marker directiveMarker = builder.mark();
        builder.advanceLexer();
        IElementType tokenType = builder.getTokenType();

        if (tokenType == DIRECTIVE_LBRACE || tokenType == DIRECTIVE_RBRACE) {
            hasParam = true;
            parseDirectiveParam(builder);
        }
        directiveMarker.done(DIRECTIVE);
        return hasParam;
    }

    /**
     * A leading ")" is wrapped alone in an error element, and no parameter node is built.
     * Otherwise "(" opens a DIRECTIVE_PARAMETER whose content may be empty. A missing ")" leaves
     * an empty error marker but still completes the parameter node.
     */
    private static void parseDirectiveParam(PsiBuilder builder) {
        if (builder.getTokenType() == DIRECTIVE_RBRACE) {
            PsiBuilder.Marker error = builder.mark();
            builder.advanceLexer();
            error.error(BladeBundle.message("parser.error.directive.parameter.is.not.opened.with"));
            return;
        }
        PsiBuilder.Marker parameterMarker = builder.mark();
        builder.advanceLexer();

        IElementType type = builder.getTokenType();
        if (DIRECTIVE_PARAMETER_CONTENT == type) {
            builder.advanceLexer();
        } else {
            PsiBuilder.Marker content = builder.mark();
            // Zero-length content node, created in the same way as in parseTextBlock, so every
            // parameter node has a content child.
            content.done(DIRECTIVE_PARAMETER_CONTENT);
        }

        if (builder.getTokenType() == DIRECTIVE_RBRACE) {
            builder.advanceLexer();
        } else {
            PsiBuilder.Marker error = builder.mark();
            error.error(BladeBundle.message("parser.error.directive.parameter.is.not.closed.with"));
        }
        parameterMarker.done(DIRECTIVE_PARAMETER);
    }
}
