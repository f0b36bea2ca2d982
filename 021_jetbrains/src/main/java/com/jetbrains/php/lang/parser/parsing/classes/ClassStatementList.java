/*
 * Parses the body of a class up to its closing brace, trying at each position a trait use, a
 * constant, a field and a method, in that order. A token that none of them accepts is reported and
 * skipped. parseUse also builds the trait-use block: each rule names a method, optionally as
 * Trait::method, and then gives either an as alias or an insteadof class.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;

public class ClassStatementList implements PhpTokenTypes {

    /**
     * Used only to word the error when as is followed by neither a modifier nor a new name.
     */
    private static final TokenSet EXPECTED_AFTER_AS = TokenSet.orSet(tsVISIBILITY_MODIFIERS,
            TokenSet.create(IDENTIFIER, kwFINAL));

    private static final TokenSet EXPECTED_IN_USE_TRAIT_RULE = TokenSet.create(kwAS, kwINSTEADOF);

    private static final TokenSet MODIFIERS = TokenSet.orSet(tsVISIBILITY_MODIFIERS, TokenSet.create(kwFINAL));

    public static void parse(PhpPsiBuilder builder) {
        // Stops at '}' without consuming it, leaving the brace to the caller.
        while (!builder.eof() && !builder.compare(chRBRACE)) {
            final IElementType statement = parseStatement(builder);
            if (statement == PhpElementTypes.EMPTY_INPUT) {
                builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
                // Skipping the token keeps the loop from spinning on input that no statement
                // parser accepts.
                builder.advanceLexer();
            }
        }
    }

    private static IElementType parseStatement(PhpPsiBuilder builder) {
        IElementType result = parseUse(builder);

        if (result == PhpElementTypes.EMPTY_INPUT) {
            result = ClassConstant.parse(builder);
        }

        if (result == PhpElementTypes.EMPTY_INPUT) {
            result = ClassField.parse(builder);
        }

        if (result == PhpElementTypes.EMPTY_INPUT) {
            result = ClassMethod.parse(builder);
        }

        return result;
    }

    public static IElementType parseUse(PhpPsiBuilder builder) {
        if (!builder.compare(kwUSE)) {
            return PhpElementTypes.EMPTY_INPUT;
        }

        final Marker useList = builder.mark();
        builder.advanceLexer();

        do {
            // Each comma-separated trait name becomes a USE node, even when no class reference
            // parses.
            final Marker use = builder.mark();

            IElementType result = ClassReference.parse(builder);
            if (result == PhpElementTypes.EMPTY_INPUT) {
                builder.error(PhpParserErrors.expected("class reference"));
            }

            use.done(PhpStubElementTypes.USE);

        } while (builder.compareAndEat(opCOMMA));

        if (builder.compareAndEat(chLBRACE)) {
            while (!builder.compareAndEat(chRBRACE) && !builder.eof()) {
                final Marker rule = builder.mark();

                // The method node always covers the first name. classR is kept as a
                // CLASS_REFERENCE only when '::' follows, as in A::m.
                Marker method = builder.mark();
                Marker classR = builder.mark();

                builder.match(IDENTIFIER);

                if (builder.compare(SCOPE_RESOLUTION)) {
                    classR.done(PhpElementTypes.CLASS_REFERENCE);
                    builder.advanceLexer();
                    builder.match(IDENTIFIER);
                } else {
                    classR.drop();
                }

                method.done(PhpElementTypes.METHOD_REFERENCE);

                if (builder.compareAndEat(kwAS)) {
                    // Both parts are optional, but at least one must appear: as protected, as
                    // alias, or as protected alias.
                    final boolean vis = builder.compareAndEat(MODIFIERS);
                    final boolean name = builder.compareAndEat(IDENTIFIER);

                    if (!vis && !name) {
                        builder.error(PhpParserErrors.expected(EXPECTED_AFTER_AS));
                    }

                } else if (builder.compareAndEat(kwINSTEADOF)) {
                    classR = builder.mark();
                    builder.match(IDENTIFIER);
                    classR.done(PhpElementTypes.CLASS_REFERENCE);

                } else {
                    builder.error(PhpParserErrors.expected(EXPECTED_IN_USE_TRAIT_RULE));
                }

                // Leftover tokens up to ';' or '}' are skipped, so one bad rule does not spill
                // into the next.
                while (!builder.compare(opSEMICOLON) && !builder.compare(chRBRACE) && !builder.eof()) {
                    builder.advanceLexer();
                }

                builder.match(opSEMICOLON);

                rule.done(PhpStubElementTypes.TRAIT_USE_RULE);
            }

        }

        // The semicolon is consumed if present but not required, so both use A; and use A { ... }
        // end here.
        builder.compareAndEat(opSEMICOLON);

        useList.done(PhpElementTypes.USE_LIST);
        return PhpElementTypes.USE_LIST;
    }
}
