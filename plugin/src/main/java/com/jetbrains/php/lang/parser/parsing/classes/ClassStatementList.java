/*
 * Parses the members between a class body's braces, looping until '}' or end of file. Each pass
 * tries the member parsers in a fixed order (trait use, enum case, constant, field, method), and
 * the first result other than EMPTY_INPUT wins. A parser that returns EMPTY_INPUT must leave the
 * builder where it found it, or the later parsers would start on shifted tokens. parseUse also
 * builds the trait use list and its optional block of adaptation rules.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Namespace;

public class ClassStatementList {
    /** Tokens that can come after T_AS in trait use adaptation rules */
    private static final TokenSet EXPECTED_AFTER_AS = TokenSet.orSet(PhpTokenTypes.tsVISIBILITY_MODIFIERS, TokenSet.create(PhpTokenTypes.IDENTIFIER, PhpTokenTypes.kwFINAL));
    /**
     * Used only for the error when a trait rule has neither 'as' nor 'insteadof' after its method
     * reference.
     */
    private static final TokenSet EXPECTED_IN_USE_TRAIT_RULE  = TokenSet.create(PhpTokenTypes.kwAS, PhpTokenTypes.kwINSTEADOF );
    /**
     * Unlike EXPECTED_AFTER_AS this set leaves out IDENTIFIER, because a new name after 'as' is
     * checked separately after the modifier.
     */
    private static final TokenSet MODIFIERS = TokenSet.orSet(PhpTokenTypes.tsVISIBILITY_MODIFIERS, TokenSet.create(PhpTokenTypes.kwFINAL));

    public static void parse(PhpPsiBuilder builder) {
        while (!builder.eof() && !builder.compare(PhpTokenTypes.chRBRACE)) {
            IElementType result = parseStatement(builder);

            if (result == PhpElementTypes.EMPTY_INPUT) {
                // Stray modifiers with no member after them, such as "public ;", are consumed as a
                // group with a single error instead of one error per token.
                if (builder.compare(PhpTokenTypes.tsMODIFIERS)) {
                    ClassMemberModifiers.parseMethodModifiers(builder);
                    builder.error(PhpParserErrors.expected("property or function"));
                } else {
                    // The unknown token is reported and then skipped. Skipping it is what lets the
                    // loop advance when no parser consumed anything.
                    builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
                    builder.advanceLexer();
                }
            }
        }
    }

    private static IElementType parseStatement(PhpPsiBuilder builder) {
        IElementType result = parseUse(builder);

        if (result == PhpElementTypes.EMPTY_INPUT) {
            result = ClassDeclaration.parseEnumCase(builder);
        }
        if (result == PhpElementTypes.EMPTY_INPUT) {
            result = ClassConstant.parse(builder);

            if (result == PhpElementTypes.EMPTY_INPUT) {
                result = ClassField.parse(builder);

                if (result == PhpElementTypes.EMPTY_INPUT) {
                    result = ClassMethod.parse(builder);
                }
            }
        }

        return result;
    }

    /**
     * For "use A, B;" this builds a USE_LIST holding two USE nodes. For "use A { ... }" the braces
     * hold one TRAIT_USE_RULE node per rule.
     */
    public static IElementType parseUse(PhpPsiBuilder builder) {
        if (!builder.compare(PhpTokenTypes.kwUSE)) {
            return PhpElementTypes.EMPTY_INPUT;
        }

        PsiBuilder.Marker use_list = builder.mark();
        builder.advanceLexer();

        do {
            PsiBuilder.Marker use = builder.mark();

            IElementType result = ClassReference.parse(builder);
            // A missing class reference is reported, but the USE node is still closed, so each
            // comma still yields one USE child.
            if (result == PhpElementTypes.EMPTY_INPUT) {
                builder.error(PhpParserErrors.expected("class reference"));
            }

            use.done(PhpStubElementTypes.USE);
        } while (builder.compareAndEat(PhpTokenTypes.opCOMMA));

        if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
            // compareAndEat in the loop condition consumes the closing '}'. The eof check stops an
            // unclosed block from looping forever.
            while (!builder.compareAndEat(PhpTokenTypes.chRBRACE) && !builder.eof()) {
                PsiBuilder.Marker rule = builder.mark();

                // The method and cls markers both start at the rule's first token. For "A::foo"
                // cls becomes CLASS_REFERENCE(A) inside METHOD_REFERENCE. For a bare "foo" cls is
                // dropped, and METHOD_REFERENCE just wraps foo.
                PsiBuilder.Marker method = builder.mark();
                PsiBuilder.Marker cls = builder.mark();
                Namespace.parseReference(builder);
                builder.match(PhpTokenTypes.IDENTIFIER);
                if (builder.compare(PhpTokenTypes.SCOPE_RESOLUTION)) {
                    cls.done(PhpElementTypes.CLASS_REFERENCE);
                    builder.advanceLexer();
                    builder.match(PhpTokenTypes.IDENTIFIER);
                } else {
                    cls.drop();
                }
                method.done(PhpElementTypes.METHOD_REFERENCE);

                if (builder.compareAndEat(PhpTokenTypes.kwAS)) {
                    // After 'as' there can be a modifier, a new name, or both in that order, as in
                    // "as protected bar". An error is reported only when neither is present.
                    boolean vis = builder.compareAndEat(MODIFIERS);

                    boolean name = builder.compareAndEat(PhpTokenTypes.IDENTIFIER);

                    if (!vis && !name) {
                        builder.error(PhpParserErrors.expected(EXPECTED_AFTER_AS));
                    }
                } else if (builder.compareAndEat(PhpTokenTypes.kwINSTEADOF)) {
                    // one or more trait names, each maybe qualified
                    do {
                        if (ClassReference.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
                            builder.error(PhpParserErrors.expected("class reference"));
                        }
                    } while (builder.compareAndEat(PhpTokenTypes.opCOMMA));
                } else {
                    builder.error(PhpParserErrors.expected(EXPECTED_IN_USE_TRAIT_RULE));
                }

                // recovery, looking for ';' or '}'
                while (!builder.compare(PhpTokenTypes.opSEMICOLON) && !builder.compare(PhpTokenTypes.chRBRACE) && !builder.eof()) {
                    builder.advanceLexer();
                }

                builder.match(PhpTokenTypes.opSEMICOLON);

                rule.done(PhpStubElementTypes.TRAIT_USE_RULE);
            }
        } else {
            // Without a rule block, a plain trait use statement must end in ';'.
            builder.match(PhpTokenTypes.opSEMICOLON);
        }

        use_list.done(PhpElementTypes.USE_LIST);
        return PhpElementTypes.USE_LIST;
    }

}
