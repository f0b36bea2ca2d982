/*
 * Parses one operand of a PHP constant expression into PSI nodes and reports which element type it
 * produced. parse tries a class-constant reference first, then a signed operand, an array literal,
 * a namespace reference with an identifier, and finally parseCommonScalar for numbers, quoted
 * strings, other scalar tokens and heredocs. When nothing matches it rolls the builder back and
 * returns EMPTY_INPUT, so callers can try other rules.
 */
package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;
import com.jetbrains.php.lang.parser.parsing.classes.StaticClassConstant;
import com.jetbrains.php.lang.parser.parsing.expressions.primary.Array;

public class StaticScalar {
    /**
     * Opening-quote, body and closing-quote token sets that parseCommonScalar uses to read a
     * quoted string as one STRING node.
     */
    public static final TokenSet STRING_START = TokenSet.create(PhpTokenTypes.chLSINGLE_QUOTE, PhpTokenTypes.chLDOUBLE_QUOTE);
    public static final TokenSet STRING_BODY = TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);
    public static final TokenSet STRING_END = TokenSet.create(PhpTokenTypes.chRSINGLE_QUOTE, PhpTokenTypes.chRDOUBLE_QUOTE);

    public static IElementType parse(final PhpPsiBuilder builder) {
        final PsiBuilder.Marker staticScalar = builder.mark();

        // Any result other than EMPTY_INPUT means the class-constant parser built its own node, so
        // the outer marker is dropped.
        IElementType result = StaticClassConstant.parse(builder);
        if (result == PhpElementTypes.EMPTY_INPUT) {
            boolean signed = builder.compareAndEat(PhpTokenTypes.opPLUS) || builder.compareAndEat(PhpTokenTypes.opMINUS);
            if (signed) {
                // For "-5" the minus is eaten, this call marks 5 as NUMBER, and the outer marker
                // wraps both as STATIC_SCALAR; the recursive result is not checked.
                parse(builder);
                staticScalar.done(PhpElementTypes.STATIC_SCALAR);
                result = PhpElementTypes.STATIC_SCALAR;
            } else if (builder.compare(PhpTokenTypes.kwARRAY) || builder.compare(PhpTokenTypes.chLBRACKET)) {
                // The opening token decides the closing token: array( pairs with ), and [ pairs
                // with ].
                boolean longSyntax = builder.compareAndEat(PhpTokenTypes.kwARRAY);
                if (longSyntax) {
                    builder.match(PhpTokenTypes.chLPAREN);
                } else {
                    builder.match(PhpTokenTypes.chLBRACKET);
                }
                StaticArrayPairList.parse(builder);
                if (longSyntax) {
                    builder.match(PhpTokenTypes.chRPAREN);
                } else {
                    builder.match(PhpTokenTypes.chRBRACKET);
                }
                staticScalar.done(PhpElementTypes.ARRAY_CREATION_EXPRESSION);
                result = PhpElementTypes.ARRAY_CREATION_EXPRESSION;
            } else if (Namespace.parseReference(builder) != null && builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
                staticScalar.done(PhpElementTypes.CONSTANT_REF);
                result = PhpElementTypes.CONSTANT_REF;
            } else {
                result =  parseCommonScalar(builder);
                if (result != PhpElementTypes.EMPTY_INPUT) {
                    // parseCommonScalar builds its own marker, so this one would only add an empty
                    // wrapper.
                    staticScalar.drop();
                }
            }
        } else {
            staticScalar.drop();
        }

        if (result == PhpElementTypes.EMPTY_INPUT) {
            // Rewinds to where parse began, so a failed attempt leaves the builder where it
            // started.
            staticScalar.rollbackTo();
        }
        return result;
    }

    public static IElementType parseCommonScalar(final PhpPsiBuilder builder) {
        if (builder.compare(PhpTokenTypes.tsCOMMON_SCALARS)) {
            final PsiBuilder.Marker scalar = builder.mark();
            // The type is saved before advancing, because the current token changes afterwards.
            final IElementType type = builder.getTokenType();

            builder.advanceLexer();
            if (PhpTokenTypes.tsNUMBERS.contains(type)) {
                scalar.done(PhpElementTypes.NUMBER);
            } else {
                if (STRING_START.contains(type)) {
                    builder.compareAndEat(STRING_BODY);
                    builder.match(STRING_END);

                    scalar.done(PhpElementTypes.STRING);

                    // Passes the finished STRING marker so that a following dereference can be
                    // parsed onto it.
                    Array.tryParsingArrayDeref(builder, scalar);
                } else {
                    scalar.done(PhpElementTypes.CONSTANT_REF);
                }
            }

            // Callers get COMMON_SCALAR whatever node kind was built above.
            return PhpElementTypes.COMMON_SCALAR;
        }

        if (builder.compare(PhpTokenTypes.HEREDOC_START)) {
            final PsiBuilder.Marker marker = builder.mark();
            final String identifier = builder.getTokenText();
            builder.advanceLexer();
            // the heredoc opening identifier must be followed by a line break
            if (null == identifier || !identifier.endsWith("\n")) {
                builder.error(PhpParserErrors.expected("line separator"));
            }
            // Contents are optional, which allows an empty heredoc, but the closing token is still
            // matched.
            builder.compareAndEat(PhpTokenTypes.HEREDOC_CONTENTS);
            builder.match(PhpTokenTypes.HEREDOC_END);
            marker.done(PhpElementTypes.HEREDOC);

            return PhpElementTypes.HEREDOC;
        }

        return PhpElementTypes.EMPTY_INPUT;
    }
}
