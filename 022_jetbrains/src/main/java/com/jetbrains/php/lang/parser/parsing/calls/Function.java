/*
 * Parses call-like PHP expressions into PSI markers: a define(...) call, a call through a
 * variable, a plain or namespaced function call, and static member access after ::. parse tries
 * these in that order and uses markers to undo each attempt that does not fit, returning the
 * element type found or EMPTY_INPUT. Every call form hands its argument list to
 * parseFunctionCallParameterList, which parses each argument with PARAM_LIST_PARSER_PART.
 */
package com.jetbrains.php.lang.parser.parsing.calls;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Namespace;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;

public class Function {
    /**
     * Only used to build the error message when no variable follows :: in the committed branch of
     * parse.
     */
    private static final TokenSet AFTER_SCOPE_RES = TokenSet.create(
            PhpTokenTypes.VARIABLE,
            PhpTokenTypes.IDENTIFIER,
            PhpTokenTypes.DOLLAR,
            PhpTokenTypes.chLBRACE
    );

    /**
     * Parses one argument: a leading ... is consumed first, then after & a plain variable is
     * tried. If the result is not VARIABLE, only the mark taken after & is rolled back, so the &
     * stays consumed and the rest is parsed as an ordinary expression.
     */
    private static final ParserPart PARAM_LIST_PARSER_PART = new ParserPart() {
        public IElementType parse(PhpPsiBuilder builder) {
            builder.compareAndEat(PhpTokenTypes.opVARIADIC);
            if (builder.compareAndEat(PhpTokenTypes.opBIT_AND)) {
                PsiBuilder.Marker marker = builder.mark();
                IElementType result = Variable.parse(builder);
                if (result == PhpStubElementTypes.VARIABLE) {
                    marker.done(PhpStubElementTypes.VARIABLE);
                    return result;
                } else {
                    marker.rollbackTo();
                }
            }
            return Expression.parse(builder);
        }
    };

    /**
     * Recognises define('NAME', value[, expr]), with the function name matched in any case.
     * Success needs a literal string name, a non-empty value and the closing parenthesis. Anything
     * less rolls back to the identifier, also discarding errors reported on the way, so parse can
     * read it as an ordinary call.
     */
    public static IElementType tryToParseDefine(PhpPsiBuilder builder) {
        PsiBuilder.Marker define = builder.mark();
        if (builder.compare(PhpTokenTypes.IDENTIFIER)) {
            String text = builder.getTokenText();
            if (text != null && text.equalsIgnoreCase("define")) {
                builder.advanceLexer();
                if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
                    PsiBuilder.Marker name = builder.mark();

                    if (builder.compareAndEat(StaticScalar.STRING_START)) {
                        builder.match(StaticScalar.STRING_BODY);
                        builder.match(StaticScalar.STRING_END);

                        name.done(PhpElementTypes.STRING);

                        if (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
                            if (Expression.parse(builder) != PhpElementTypes.EMPTY_INPUT) {
                                if (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
                                    // Once a second comma is eaten, a missing third argument is
                                    // reported as an error instead of abandoning the define form.
                                    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
                                        builder.error("expected: expression");
                                    }
                                }

                                if (builder.compareAndEat(PhpTokenTypes.chRPAREN)) {
                                    // The marker is dropped, not closed, so no node is made here;
                                    // only the returned type reports DEFINE.
                                    define.drop();
                                    return PhpStubElementTypes.DEFINE;
                                }
                            }
                        }
                    }
                }
            }
        }

        define.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
    }

    /**
     * Order matters: define is tried before the general name path, which would otherwise accept
     * define(...) as a FUNCTION_CALL. The static forms covered are Foo::class, Foo::bar(),
     * Foo::{'bar'}() and Foo::$m().
     */
    public static IElementType parse(PhpPsiBuilder builder) {
        IElementType result = tryToParseDefine(builder);
        if (result != PhpElementTypes.EMPTY_INPUT) {
            return result;
        }

        PsiBuilder.Marker variable = builder.mark();
        // The variable node takes whatever type the variable parser reports. The argument list is
        // then required, and match reports an error if ( does not follow.
        result = Variable.parseVariableWithoutObjects(builder);
        if (result != PhpElementTypes.EMPTY_INPUT) {
            variable.done(result);
            parseFunctionCallParameterList(builder);
            return PhpElementTypes.FUNCTION_CALL;
        }

        variable.drop();

        PsiBuilder.Marker rollback = builder.mark();

        Namespace.parseReference(builder);

        if (builder.compare(PhpTokenTypes.IDENTIFIER) || builder.compare(PhpTokenTypes.kwSTATIC)) {
            builder.advanceLexer();
            if (builder.compare(PhpTokenTypes.chLPAREN)) {
                rollback.drop();
                parseFunctionCallParameterList(builder);
                return PhpElementTypes.FUNCTION_CALL;
            } else if (builder.compare(PhpTokenTypes.SCOPE_RESOLUTION)) {
                // The prefix was read as a namespace reference. Before :: it names a class, so it
                // is rewound and read again as a class reference.
                rollback.rollbackTo();
                rollback = builder.mark();
                ClassReference.parse(builder);
                builder.match(PhpTokenTypes.SCOPE_RESOLUTION);
                if (builder.compareAndEat(PhpTokenTypes.kwCLASS)) {
                    rollback.drop();
                    return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
                }

                if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
                    if (builder.compare(PhpTokenTypes.chLPAREN)) {
                        rollback.drop();
                        parseFunctionCallParameterList(builder);
                        return PhpElementTypes.METHOD_REFERENCE;
                    } else {
                        // A name after :: with no ( is not a call, as in Foo::BAR. Everything back
                        // to the class reference is undone so another parser can take it.
                        rollback.rollbackTo();
                        return PhpElementTypes.EMPTY_INPUT;
                    }
                } else if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
                    PsiBuilder.Marker name = builder.mark();
                    builder.match(StaticScalar.STRING_START);
                    builder.match(StaticScalar.STRING_BODY);
                    builder.match(StaticScalar.STRING_END);
                    name.done(PhpElementTypes.STRING);

                    builder.match(PhpTokenTypes.chRBRACE);
                    if (builder.compare(PhpTokenTypes.chLPAREN)) {
                        rollback.drop();
                        parseFunctionCallParameterList(builder);
                        return PhpElementTypes.METHOD_REFERENCE;
                    }
                } else {
                    // Any other token after :: is read as a variable-named method, as in
                    // Foo::$m(). The parse is committed here, so a missing variable is an error,
                    // not a rollback.
                    rollback.drop();
                    variable = builder.mark();
                    result = Variable.parseVariableWithoutObjects(builder);
                    if (result == PhpElementTypes.EMPTY_INPUT) {
                        builder.error(PhpParserErrors.expected(AFTER_SCOPE_RES));
                    }

                    variable.done(result);
                    parseFunctionCallParameterList(builder);
                    return PhpElementTypes.METHOD_REFERENCE;
                }
            }
        }

        rollback.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
    }

    /**
     * Consumes ( arguments ), with PARAMETER_LIST covering only what lies between the parentheses.
     * The first argument is parsed here and passed to the helper as its lead. A comma still
     * present when the helper returns is reported as a missing expression.
     */
    public static void parseFunctionCallParameterList(PhpPsiBuilder builder) {
        builder.match(PhpTokenTypes.chLPAREN);
        PsiBuilder.Marker paramList = builder.mark();
        ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PARAM_LIST_PARSER_PART.parse(builder), PARAM_LIST_PARSER_PART, false);
        if (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
            builder.error("Expected: expression");
        }
        paramList.done(PhpElementTypes.PARAMETER_LIST);
        builder.match(PhpTokenTypes.chRPAREN);
    }

}
