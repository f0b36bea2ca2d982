/*
 * Parses a PHP array literal, written as array(...) or [...], into an ARRAY_CREATION_EXPRESSION
 * node whose elements come from PART. Element parsing is driven by ListParsingHelper: PART parses
 * the first element, and the helper takes that result and the same part for the comma-separated
 * rest. After the closing token, any following [index] groups wrap the finished literal in nested
 * ARRAY_ACCESS_EXPRESSION nodes. Each element is either a value, a by-reference &$var, a spread
 * ...expr, or a key => value pair.
 */
package com.jetbrains.php.lang.parser.parsing.expressions.primary;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.calls.Variable;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class Array {

    public static IElementType parse(PhpPsiBuilder builder) {
        PsiBuilder.Marker marker = builder.mark();
        // Nothing is consumed when the current token is neither array nor [, so the caller can try
        // another rule.
        if (!builder.compare(PhpTokenTypes.kwARRAY) && !builder.compare(PhpTokenTypes.chLBRACKET)) {
            marker.drop();
            return PhpElementTypes.EMPTY_INPUT;
        }

        // When array was not eaten, the check above guarantees the current token is [, which
        // selects the short syntax and its ] closer.
        boolean longSyntax = builder.compareAndEat(PhpTokenTypes.kwARRAY);
        if (longSyntax) {
            builder.match(PhpTokenTypes.chLPAREN);
        } else {
            builder.match(PhpTokenTypes.chLBRACKET);
        }

        // PART.parse runs before the helper, so the first element is parsed and handed in as the
        // lead result.
        ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PART.parse(builder), PART, true);

        if (longSyntax) {
            builder.match(PhpTokenTypes.chRPAREN);
        } else {
            builder.match(PhpTokenTypes.chRBRACKET);
        }

        marker.done(PhpElementTypes.ARRAY_CREATION_EXPRESSION);

        // access on the created array ([1,2,3][1])
        boolean access = false;

        tryParsingArrayDeref(builder, marker);

        return access ? PhpElementTypes.ARRAY_ACCESS_EXPRESSION : PhpElementTypes.ARRAY_CREATION_EXPRESSION;
    }

    /**
     * Each [expr] that follows the already completed node wraps it once more, so [1,2][0][1]
     * becomes access(access(creation)).
     */
    public static void tryParsingArrayDeref(PhpPsiBuilder builder, PsiBuilder.Marker scalar) {
        while (builder.compareAndEat(PhpTokenTypes.chLBRACKET)) {
            // precede opens a marker in front of the completed node, letting the access expression
            // enclose it as its first child.
            scalar = scalar.precede();

            PsiBuilder.Marker index = builder.mark();
            IElementType result = Expression.parse(builder);
            // An empty [] still gets an ARRAY_INDEX node, with an error added inside it.
            if (result == PhpElementTypes.EMPTY_INPUT) {
                builder.error(PhpParserErrors.expected("array index"));
            }
            index.done(PhpElementTypes.ARRAY_INDEX);

            builder.match(PhpTokenTypes.chRBRACKET);

            // array access on the preceding expression ([1,2,3][1])
            scalar.done(PhpElementTypes.ARRAY_ACCESS_EXPRESSION);
        }
    }

    private static final ParserPart PART = new ParserPart() {
        @Override
        public IElementType parse(PhpPsiBuilder builder) {
            // Two markers are kept: array spans a whole key => value pair, while item covers first
            // the key and then the value.
            PsiBuilder.Marker array = builder.mark();
            PsiBuilder.Marker item = builder.mark();

            // In a by-reference element &$x, a parsed variable is closed with its own result type.
            // If no variable is found, an error is added and the marker is dropped.
            if (builder.compareAndEat(PhpTokenTypes.opBIT_AND)) {
                PsiBuilder.Marker var = builder.mark();
                IElementType result = Variable.parse(builder);
                if (result == PhpElementTypes.EMPTY_INPUT) {
                    builder.error(PhpParserErrors.expected("variable"));
                    var.drop();
                } else {
                    var.done(result);
                }
                item.done(PhpElementTypes.ARRAY_VALUE);
                // Elements with no key drop the outer marker, so ARRAY_VALUE sits directly in the
                // list.
                array.drop();
                return PhpElementTypes.ARRAY_VALUE;
            }

            // A spread "...expr" is a value whose first child is the "...".
            if (builder.compareAndEat(PhpTokenTypes.opVARIADIC)) {
                if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
                    builder.error(PhpParserErrors.getExpressionExpectedMessage());
                }
                item.done(PhpElementTypes.ARRAY_VALUE);
                array.drop();
                return PhpElementTypes.ARRAY_VALUE;
            }

            IElementType result = Expression.parse(builder);
            if (result != PhpElementTypes.EMPTY_INPUT) {
                // the expression may be a key
                boolean hash_array_element = false;
                // For 'a' => 1, the parsed 'a' is closed as ARRAY_KEY. The => is consumed, and a
                // new item marker then takes 1 as ARRAY_VALUE under HASH_ARRAY_ELEMENT.
                if (builder.compare(PhpTokenTypes.opHASH_ARRAY)) {
                    hash_array_element = true;
                    item.done(PhpElementTypes.ARRAY_KEY);
                    builder.advanceLexer();

                    item = builder.mark();

                    if (builder.compareAndEat(PhpTokenTypes.opBIT_AND)) {
                        PsiBuilder.Marker var = builder.mark();
                        IElementType variableParseResult = Variable.parse(builder);
                        if (variableParseResult == PhpElementTypes.EMPTY_INPUT) {
                            builder.error(PhpParserErrors.expected("variable"));
                            var.drop();
                        } else {
                            var.done(variableParseResult);
                        }
                    } else {
                        result = Expression.parse(builder);
                        if (result == PhpElementTypes.EMPTY_INPUT) {
                            builder.error("Expected: expression");
                        }
                    }
                }

                item.done(PhpElementTypes.ARRAY_VALUE);

                if (hash_array_element) {
                    array.done(PhpElementTypes.HASH_ARRAY_ELEMENT);
                } else {
                    array.drop();
                }

                return PhpElementTypes.ARRAY_VALUE;
            }

            // When no expression starts here, both markers are dropped and EMPTY_INPUT is returned
            // with no node left behind.
            item.drop();
            array.drop();
            return PhpElementTypes.EMPTY_INPUT;
        }
    };

}
