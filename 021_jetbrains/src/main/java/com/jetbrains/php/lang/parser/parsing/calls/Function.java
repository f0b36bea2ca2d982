/*
 * Recognizes PHP call forms at the current token and marks their nodes: define calls, calls
 * through a variable, plain or namespaced function calls, and static method calls on a class.
 * parse tries tryToParseDefine first and then each other form in turn. A failing branch rolls its
 * marker back and returns EMPTY_INPUT. Argument lists of every form go through
 * parseFunctionCallParameterList, which wraps them in a PARAMETER_LIST node.
 */
package com.jetbrains.php.lang.parser.parsing.calls;

import com.intellij.lang.PsiBuilder.Marker;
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

public class Function implements PhpTokenTypes {

    /**
     * Tokens allowed after '::' in a static call; used only to word the error when no variable
     * method name follows.
     */
    private static final TokenSet AFTER_SCOPE_RES = TokenSet.create(VARIABLE, IDENTIFIER, DOLLAR, chLBRACE);

    /**
     * Tries to parse define("NAME", value[, flag]); on any mismatch the input is rolled back.
     */
    public static IElementType tryToParseDefine(PhpPsiBuilder builder) {
        // This marker never becomes a node. On success it is dropped, so the define leaves only
        // its inner STRING node, and on any mismatch it rewinds everything read since the
        // identifier.
        final Marker define = builder.mark();

        if (!builder.compare(IDENTIFIER)) {
            define.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        final String text = builder.getTokenText();
        if (text == null || !text.equalsIgnoreCase("define")) {
            define.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        builder.advanceLexer();

        if (!builder.compareAndEat(chLPAREN)) {
            define.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        final Marker marker = builder.mark();

        if (!(builder.compareAndEat(STRING_LITERAL) || builder.compareAndEat(STRING_LITERAL_SINGLE_QUOTE))) {
            define.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        marker.done(PhpElementTypes.STRING);
        // The value argument is required: a missing comma or expression means the text is not
        // treated as a define and is rewound.
        if (!builder.compareAndEat(opCOMMA) || Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
            define.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        // A third argument is optional, but a comma with no expression after it is reported rather
        // than rewound.
        if (builder.compareAndEat(opCOMMA) && Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
            builder.error("expected: expression");
        }

        if (!builder.compareAndEat(chRPAREN)) {
            define.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        define.drop();
        return PhpStubElementTypes.DEFINE;
    }

    public static IElementType parse(PhpPsiBuilder builder) {
        Marker variable;
        IElementType result;

        result = tryToParseDefine(builder);
        if (result != PhpElementTypes.EMPTY_INPUT) {
            return result;
        }

        // First form: a call through a variable, such as $f(...). The variable gets its own node,
        // and the whole is reported as FUNCTION_CALL.
        Marker m = builder.mark();
        result = Variable.parseVariableWithoutObjects(builder);

        if (result != PhpElementTypes.EMPTY_INPUT) {
            m.done(result);
            parseFunctionCallParameterList(builder);
            return PhpElementTypes.FUNCTION_CALL;
        }

        m.drop();
        m = builder.mark();

        // A namespace prefix such as A\B\ is consumed first, so the identifier or static keyword
        // after it is the called name.
        Namespace.parseReference(builder);

        if (builder.compare(IDENTIFIER) || builder.compare(kwSTATIC)) {
            builder.advanceLexer();

            if (builder.compare(chLPAREN)) {
                m.drop();
                parseFunctionCallParameterList(builder);
                return PhpElementTypes.FUNCTION_CALL;
            }

            if (!builder.compare(SCOPE_RESOLUTION)) {
                m.rollbackTo();
                return PhpElementTypes.EMPTY_INPUT;
            }

            // For Name:: the input is rewound to the start of the name, so ClassReference can read
            // it again as a class reference.
            m.rollbackTo();
            m = builder.mark();

            ClassReference.parse(builder);
            builder.match(SCOPE_RESOLUTION);

            if (builder.compareAndEat(IDENTIFIER)) {
                if (builder.compare(chLPAREN)) {
                    parseFunctionCallParameterList(builder);
                    m.drop();
                    return PhpElementTypes.METHOD_REFERENCE;
                }

                // Name::ident with no "(" after it is a constant access, not a call; m marks the
                // start of the class name at this point.
                m.rollbackTo();
                return PhpElementTypes.EMPTY_INPUT;
            }

            // Name::$m(...) form: the method name is a variable. If none parses, the error lists
            // the tokens in AFTER_SCOPE_RES.
            if (!builder.compareAndEat(chLBRACE)) {
                variable = builder.mark();
                result = Variable.parseVariableWithoutObjects(builder);

                if (result == PhpElementTypes.EMPTY_INPUT) {
                    builder.error(PhpParserErrors.expected(AFTER_SCOPE_RES));
                }

                variable.done(result);
                parseFunctionCallParameterList(builder);
                m.drop();
                return PhpElementTypes.METHOD_REFERENCE;
            }

            // Name::{'m'}(...) form: the braced name becomes a STRING node. Without a following
            // '(' control falls through to the final rollback.
            final Marker name = builder.mark();
            builder.match(STRING_LITERAL_SINGLE_QUOTE);
            name.done(PhpElementTypes.STRING);
            builder.match(chRBRACE);

            if (builder.compare(chLPAREN)) {
                parseFunctionCallParameterList(builder);
                m.drop();
                return PhpElementTypes.METHOD_REFERENCE;
            }
        }

        // Reached when the first token is neither an identifier nor static, or after a braced name
        // with no '('.
        m.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
    }

    public static void parseFunctionCallParameterList(PhpPsiBuilder builder) {
        builder.match(chLPAREN);

        // Each argument is either &$var, wrapped as a VARIABLE node, or a plain expression.
        final ParserPart functionParameter = new ParserPart() {
            public IElementType parse(PhpPsiBuilder builder) {
                if (builder.compareAndEat(opBIT_AND)) {
                    final Marker var = builder.mark();
                    final IElementType result = Variable.parse(builder);

                    if (result == PhpElementTypes.EMPTY_INPUT) {
                        // A '&' with no variable after it stays consumed, but no variable node is
                        // made and EMPTY_INPUT is returned.
                        var.rollbackTo();
                    } else {
                        var.done(PhpStubElementTypes.VARIABLE);
                    }

                    return result;
                }

                return Expression.parse(builder);
            }
        };

        final Marker paramList = builder.mark();
        // The first argument is parsed here and passed in as the lead result; the helper reads the
        // rest after commas.
        ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, functionParameter.parse(builder),
                functionParameter, false);

        // A trailing comma, as in f(a,), is consumed and reported.
        if (builder.compareAndEat(opCOMMA)) {
            builder.error("Expected: expression");
        }

        paramList.done(PhpElementTypes.PARAMETER_LIST);
        builder.match(chRPAREN);
    }

}
