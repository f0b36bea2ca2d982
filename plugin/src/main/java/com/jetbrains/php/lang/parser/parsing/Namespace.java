package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;

/**
 * Parses namespace declarations, top-level use lists and namespace-qualified references.
 */
public class Namespace implements PhpTokenTypes {

    /**
     * Used by unbraced namespaces: their body runs until the next namespace keyword.
     */
    private static final TokenSet _STOPS = TokenSet.create(kwNAMESPACE);

    /**
     * Returns EMPTY_INPUT without consuming anything when the current token is not the namespace
     * keyword.
     */
    public static IElementType parseDeclaration(PhpPsiBuilder builder) {
        if (!builder.compare(kwNAMESPACE)) {
            return PhpElementTypes.EMPTY_INPUT;
        }

        final Marker ns = builder.mark();
        builder.advanceLexer();

        // A leading separator or a second namespace keyword is reported but not consumed, so
        // parsing goes on.
        if (builder.compare(NAMESPACE_RESOLUTION) || builder.compare(kwNAMESPACE)) {
            builder.error(PhpParserErrors.expected("identifier"));
        }

        // A qualified name leaves its last segment unconsumed, so the final identifier is matched
        // separately.
        IElementType result = parseReference(builder);

        if (result != PhpElementTypes.EMPTY_INPUT) {
            builder.match(IDENTIFIER);
        } else {
            builder.compareAndEat(IDENTIFIER);
        }

        // "namespace(" or "namespace::" is an expression, not a declaration, so all input is
        // rolled back.
        if (builder.compare(TokenSet.create(chLPAREN, SCOPE_RESOLUTION))) {
            ns.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        final boolean braced = builder.compare(chLBRACE);

        if (!braced) {
            builder.match(opSEMICOLON);
        }

        // A braced body gets no stop tokens and runs to the closing brace; an unbraced one stops
        // at the next namespace.
        StatementList.parse(builder, braced ? TokenSet.EMPTY : _STOPS);
        ns.done(PhpStubElementTypes.NAMESPACE);

        return PhpStubElementTypes.NAMESPACE;
    }

    public static IElementType parseUse(PhpPsiBuilder builder) {
        if (!builder.compare(kwUSE)) {
            return PhpElementTypes.EMPTY_INPUT;
        }

        final Marker useList = builder.mark();
        builder.advanceLexer();

        do {
            final Marker use = builder.mark();

            IElementType result = ClassReference.parse(builder);
            if (result == PhpElementTypes.EMPTY_INPUT) {
                builder.error(PhpParserErrors.expected("class reference"));
            }

            if (builder.compareAndEat(kwAS)) {
                builder.match(IDENTIFIER);
            }

            use.done(PhpStubElementTypes.USE);

        } while (builder.compareAndEat(opCOMMA));

        builder.match(opSEMICOLON);

        useList.done(PhpElementTypes.USE_LIST);
        return PhpElementTypes.USE_LIST;
    }

    /**
     * Consumes only the qualifier part of a name. For A\B\C it eats "A\B\" and leaves C for the
     * caller. With no separator at all, nothing is consumed.
     */
    public static IElementType parseReference(PhpPsiBuilder builder) {
        if (builder.compareAndEat(kwNAMESPACE)) {
            builder.match(NAMESPACE_RESOLUTION);
        }

        final Marker namespace = builder.mark();

        int ns = 0;

        if (builder.compareAndEat(NAMESPACE_RESOLUTION) || builder.compareAndEat(DOC_NAMESPACE)) {
            ns++;
        }

        // Each time a separator follows, this mark moves past it, so a trailing identifier with no
        // separator is given back.
        Marker rollback = builder.mark();

        while (builder.compareAndEat(IDENTIFIER) || builder.compareAndEat(DOC_IDENTIFIER)) {
            if (builder.compareAndEat(NAMESPACE_RESOLUTION) || builder.compareAndEat(DOC_NAMESPACE)) {
                ns++;
                rollback.drop();
                rollback = builder.mark();
                continue;
            }

            break;
        }

        // Gives back the last identifier, which is the short name, not part of the qualifier.
        rollback.rollbackTo();

        // ns counts the separators that were consumed; zero means there is no qualifier.
        if (ns == 0) {
            namespace.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        namespace.done(PhpElementTypes.NS_REFERENCE);
        return PhpElementTypes.NS_REFERENCE;
    }
}
