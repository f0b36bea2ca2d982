package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.WhitespacesAndCommentsBinder;
import com.intellij.lang.WhitespacesBinders;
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
     * Used by unbraced namespaces: their body runs until the next namespace keyword that starts no
     * name.
     */
    private static final TokenSet _STOPS = TokenSet.create(kwNAMESPACE);

    /**
     * Only leading WHITE_SPACE is left outside, so comments before the first statement of an
     * unbraced namespace bind inside its statement list. If every token is white space, the edge
     * lies after all of them.
     */
    private static final WhitespacesAndCommentsBinder NON_BRACED_NAMESPACE_LEFT_BINDER = (tokens, atStreamEdge, getter) -> {
        for (int i = 0; i < tokens.size(); ++i) {
            if (WHITE_SPACE != tokens.get(i)) {
                return i;
            }
        }
        return tokens.size();
    };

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

        // 'namespace' followed by '\' starts a name, not a declaration, so the keyword is restored.
        if (builder.compare(NAMESPACE_RESOLUTION)) {
            ns.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }
        // A second namespace keyword is reported but not consumed, so parsing goes on.
        if (builder.compare(kwNAMESPACE)) {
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

        if (braced) {
            StatementList.parseFast(builder);
        } else {
            // An unbraced body runs until the next namespace keyword; only white space before its
            // first statement stays outside, so a doc comment there binds inside the body.
            final Marker statementList = builder.mark();
            statementList.setCustomEdgeTokenBinders(NON_BRACED_NAMESPACE_LEFT_BINDER, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
            StatementList.parseStatements(builder, type -> _STOPS.contains(type) && builder.lookAhead() != NAMESPACE_RESOLUTION);
            statementList.done(PhpElementTypes.GROUP_STATEMENT);
        }
        ns.done(PhpStubElementTypes.NAMESPACE);

        return PhpStubElementTypes.NAMESPACE;
    }

    /**
     * use A\B [as C], ...; use function f, ...; use const C, ...; and the group form
     * use A\{B, function f, const C,}; whose clauses stand in a USE_BRACES node.
     */
    public static IElementType parseUse(PhpPsiBuilder builder) {
        if (!builder.compare(kwUSE)) {
            return PhpElementTypes.EMPTY_INPUT;
        }

        final Marker useList = builder.mark();
        builder.advanceLexer();

        // A 'const' or 'function' right after 'use' applies to every clause.
        IElementType kind = builder.compareAndEat(kwCONST) ? kwCONST : builder.compareAndEat(kwFUNCTION) ? kwFUNCTION : null;

        // Tentative group prefix: in "use A\B\{C, D};" the reference "A\B\" is followed by '{'.
        Marker braced = builder.mark();
        parseReference(builder);
        if (builder.compareAndEat(chLBRACE)) {
            // the clauses go into a node of their own after the prefix
        } else {
            braced.rollbackTo();
            braced = null;
        }

        do {
            // A '}' right after a comma ends a group, which permits a trailing comma.
            if (braced != null && builder.compare(chRBRACE)) {
                break;
            }
            final Marker use = builder.mark();
            IElementType localKind = kind;
            if (kind == null) {
                localKind = builder.compareAndEat(kwCONST) ? kwCONST : builder.compareAndEat(kwFUNCTION) ? kwFUNCTION : null;
            } else if (builder.compare(kwCONST) || builder.compare(kwFUNCTION)) {
                builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
                builder.advanceLexer();
            }

            IElementType result;
            if (localKind != null) {
                // a function or a constant name: its own reference node
                final Marker reference = builder.mark();
                parseReference(builder);
                if (builder.compareAndEat(IDENTIFIER)) {
                    result = localKind == kwFUNCTION ? PhpElementTypes.FUNCTION_CALL : PhpElementTypes.CONSTANT_REF;
                    reference.done(result);
                } else {
                    result = PhpElementTypes.EMPTY_INPUT;
                    reference.drop();
                }
            } else {
                result = ClassReference.parse(builder);
            }
            if (result == PhpElementTypes.EMPTY_INPUT) {
                builder.error(PhpParserErrors.expected("class reference"));
            }

            if (builder.compareAndEat(kwAS)) {
                builder.match(IDENTIFIER);
            }

            use.done(PhpStubElementTypes.USE);

        } while (builder.compareAndEat(opCOMMA));

        if (braced != null) {
            builder.match(chRBRACE);
            braced.done(PhpElementTypes.USE_BRACES);
        }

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
