/*
 * Base tag parser with shared helpers for PhpDoc tags. parse opens a phpDocTag node, matches the
 * tag name and calls the parseContents hook that subclasses override. It then sweeps the remaining
 * tokens into a phpDocTagValue node up to the value-end token. The static helpers recognize types,
 * variables, identifiers and properties, and each rolls its marker back on failure so callers can
 * try alternatives in turn.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;

public class PhpDocTagParser implements PhpDocElementTypes {
    public PhpDocTagParser() {
    }

    public void parse(PhpPsiBuilder builder) {
        final PsiBuilder.Marker tag = builder.mark();

        builder.match(DOC_TAG_NAME);

        parseContents(builder);

        parseValue(builder);

        tag.done(phpDocTag);
    }

    protected boolean parseContents(PhpPsiBuilder builder) {
        return true;
    }


    protected static boolean parseTypes(PhpPsiBuilder builder) {
        boolean atLeastOneTypeParsed = false;
        // A type may start with an identifier, a namespace token, a '#', or the variable '$this';
        // any other variable ends the list.
        while (builder.compare(DOC_IDENTIFIER) || builder.compare(DOC_NAMESPACE) || (builder.compare(DOC_VARIABLE) && "$this".equals(builder.getTokenText())) || builder.compare(DOC_HASH)) {
            final PsiBuilder.Marker type = builder.mark();

            builder.compareAndEat(DOC_HASH);

            Namespace.parseReference(builder);

            if (!builder.compareAndEat(DOC_IDENTIFIER) && "$this".equals(builder.getTokenText())) {
                // "$this" is parsed as DOC_VARIABLE
                builder.advanceLexer();
            }

            final PsiBuilder.Marker array = builder.mark();
            if (builder.compareAndEat(DOC_LBRACKET)) {
                if (builder.compareAndEat(DOC_RBRACKET)) {
                    array.drop();
                } else {
                    array.rollbackTo();
                }
            } else {
                array.rollbackTo();
            }

            // Parenthesized text after a type, as in 'callable(int)', is kept only if a ')' comes
            // before a leading asterisk, the comment end, a variable or end of input; otherwise
            // the scan is rolled back.
            if (builder.compare(DOC_LPAREN)) {
                final PsiBuilder.Marker paren = builder.mark();

                builder.advanceLexer();

                while (!builder.compare(DOC_RPAREN) && !builder.compare(DOC_LEADING_ASTERISK) && !builder.compare(DOC_COMMENT_END) && !builder.compare(DOC_VARIABLE) && !builder.eof()) {
                    builder.advanceLexer();
                }

                if (builder.compare(DOC_RPAREN)) {
                    builder.advanceLexer();
                    paren.drop();
                } else {
                    paren.rollbackTo();
                }
            }

            atLeastOneTypeParsed = true;
            type.done(phpDocType);

            // Types are joined by '|': 'int|string[]' yields two phpDocType nodes, and the loop
            // stops at the first type not followed by a pipe.
            if (!builder.compareAndEat(DOC_PIPE)) {
                break;
            }
        }

        return atLeastOneTypeParsed;
    }

    protected static boolean parseVar(PhpPsiBuilder builder) {
        // A leading '&' is eaten tentatively; if no variable follows, the rollback restores the
        // '&' as well.
        final PsiBuilder.Marker tag = builder.mark();

        builder.compareAndEat(DOC_AMPERSAND);
        if (builder.compareAndEat(DOC_VARIABLE)) {
            tag.done(phpDocVariable);
            return true;
        } else {
            tag.rollbackTo();
        }
        return false;
    }

    protected static boolean parseId(PhpPsiBuilder builder) {
        final PsiBuilder.Marker tag = builder.mark();
        // An identifier followed by a namespace token or '|' begins a type, not a name, so it is
        // rolled back for type parsing.
        if (builder.compareAndEat(DOC_IDENTIFIER) && !builder.compare(DOC_NAMESPACE) && !builder.compare(DOC_PIPE)) {
            tag.done(phpDocVariable);
            return true;
        } else {
            tag.rollbackTo();
        }
        return false;
    }

    protected static boolean parseProperty(PhpPsiBuilder builder) {
        final PsiBuilder.Marker tag = builder.mark();
        if (!builder.compareAndEat(DOC_VARIABLE) && !builder.compareAndEat(DOC_IDENTIFIER)) {
            tag.rollbackTo();
            return false;
        }
        // Same test as parseId: a following namespace token or '|' means the name was really part
        // of a type.
        if (builder.compare(DOC_NAMESPACE) || builder.compare(DOC_PIPE)) {
            tag.rollbackTo();
            return false;
        } else {
            tag.done(phpDocProperty);
            return true;
        }
    }


    protected static void parseValue(PhpPsiBuilder builder) {
        final PsiBuilder.Marker value = builder.mark();

        // Stopping at end of input as well keeps the loop finite when no value-end token appears.
        while (!builder.compare(DOC_TAG_VALUE_END) && !builder.eof()) {
            builder.advanceLexer();
        }

        value.done(phpDocTagValue);
    }
}
