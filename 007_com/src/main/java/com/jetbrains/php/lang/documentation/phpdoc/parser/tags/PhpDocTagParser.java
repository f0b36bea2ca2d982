/*
 * Parses a generic PHPDoc tag and provides static helpers for types, variables, identifiers,
 * properties and tag values that tag parsers can call. parse marks the tag, eats its name and
 * reads an optional parenthesized attribute list. For top-level tags it then consumes the rest as
 * the tag value. The element type comes from getElementType, which subclasses can override. Tags
 * nested inside an attribute list re-enter parse with inside set to true, so they stop after their
 * own attributes.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;

public class PhpDocTagParser implements PhpDocElementTypes {
    public void parse(PhpPsiBuilder builder, boolean inside) {
        PsiBuilder.Marker tag = builder.mark();

        // eat tag
        builder.match(DOC_TAG_NAME);

        parseContents(builder);

        // Nested tags skip this step, so the enclosing attribute list's loop keeps control of the
        // remaining tokens.
        if (!inside) {
            // skip all the remaining tokens
            parseValue(builder);
        }

        tag.done(getElementType());
    }

    public PhpDocElementType getElementType() {
        return phpDocTag;
    }

    protected boolean parseContents(PhpPsiBuilder builder) {
        PsiBuilder.Marker content = builder.mark();

        if (builder.compareAndEat(DOC_LPAREN)) {
            // Stops at a closing parenthesis, a leading asterisk, the comment end or end of input,
            // so an unclosed "(" still ends the list.
            while (!builder.compare(DOC_RPAREN) && !builder.compare(DOC_COMMENT_LEADING_ASTERISK) &&
                    !builder.compare(DOC_COMMENT_END) && !builder.eof()) {
                if (builder.compare(DOC_TAG_NAME)) {
                    parse(builder, true);
                }
                else if (builder.compare(DOC_STRING)) {
                    PsiBuilder.Marker mark = builder.mark();
                    builder.match(DOC_STRING);
                    mark.done(phpDocString);
                }
                else {
                    builder.advanceLexer();
                }
            }
            // The closing parenthesis is optional; the attribute list is completed either way. The
            // method returns true in every case.
            builder.compareAndEat(DOC_RPAREN);
            content.done(phpDocAttributeList);
        }
        else {
            content.drop();
        }
        return true;
    }

    public static boolean parseTypes(PhpPsiBuilder builder) {
        boolean atLeastOneTypeParsed = false;

        // Each loop pass produces one type element, and the method reports whether at least one
        // was made.
        while (builder.compare(DOC_IDENTIFIER) || builder.compare(DOC_NAMESPACE) ||
               (builder.compare(DOC_VARIABLE) && "$this".equals(builder.getTokenText()))  || builder.compare(DOC_HASH)) {

            PsiBuilder.Marker type = builder.mark();

            builder.compareAndEat(DOC_HASH);
            Namespace.parseReference(builder);
            // If no identifier follows the optional namespace reference, a $this token is eaten as
            // the type instead.
            if (!builder.compareAndEat(DOC_IDENTIFIER) && "$this".equals(builder.getTokenText())) {
                builder.advanceLexer();
            }

            // optional array brackets after the type
            PsiBuilder.Marker array = builder.mark();

            // The marker is reset after each complete "[]" pair, so the rollback below undoes only
            // a trailing lone "[". For "int[][" the input "int[]" is kept and the last "[" is
            // returned.
            while (builder.compareAndEat(DOC_LBRACKET) && builder.compareAndEat(DOC_RBRACKET)) {
                array.drop();
                array = builder.mark();
            }

            array.rollbackTo();

            // A parenthesized suffix is kept only if ")" is reached before a variable, a leading
            // asterisk, the comment end or end of input. Otherwise the "(" is rolled back for
            // later parsing.
            if (builder.compare(DOC_LPAREN)) {
                PsiBuilder.Marker paren = builder.mark();
                builder.advanceLexer();

                while (!builder.compare(DOC_RPAREN) && !builder.compare(DOC_LEADING_ASTERISK) &&
                       !builder.compare(DOC_COMMENT_END) && !builder.compare(DOC_VARIABLE) && !builder.eof()) {
                    builder.advanceLexer();
                }

                if (builder.compare(DOC_RPAREN)) {
                    builder.advanceLexer();
                    paren.drop();
                }
                else {
                    paren.rollbackTo();
                }
            }

            atLeastOneTypeParsed = true;
            type.done(phpDocType);

            // The loop ends after any type that is not followed by a pipe.
            if (!builder.compareAndEat(DOC_PIPE)) {
                break;
            }
        }

        return atLeastOneTypeParsed;
    }

    /**
     * An optional "&" and "..." may precede the variable. If no variable follows, the rollback
     * restores them, so nothing is consumed.
     */
    protected static boolean parseVar(PhpPsiBuilder builder) {
        PsiBuilder.Marker tag = builder.mark();

        builder.compareAndEat(DOC_AMPERSAND);
        if (builder.compare(DOC_TEXT) && "...".equals(builder.getTokenText())) {
            builder.advanceLexer();
        }

        if (builder.compareAndEat(DOC_VARIABLE)) {
            if (builder.compare(DOC_UNLIMITED)) {
                builder.advanceLexer();
            }

            tag.done(phpDocVariable);
            return true;
        }

        tag.rollbackTo();
        return false;
    }

    protected static boolean parseId(PhpPsiBuilder builder) {
        PsiBuilder.Marker tag = builder.mark();

        // An identifier followed by a namespace separator or a pipe begins a type rather than a
        // name, so it is rolled back.
        if (builder.compareAndEat(DOC_IDENTIFIER) && !builder.compare(DOC_NAMESPACE) && !builder.compare(DOC_PIPE)) {
            tag.done(phpDocVariable);
            return true;
        }

        tag.rollbackTo();
        return false;
    }

    protected static boolean parseProperty(PhpPsiBuilder builder) {
        PsiBuilder.Marker tag = builder.mark();

        // A variable or identifier is treated as a property only when no namespace separator or
        // pipe follows, for the same reason as in parseId.
        if ((builder.compareAndEat(DOC_VARIABLE) || builder.compareAndEat(DOC_IDENTIFIER)) &&
            !builder.compare(DOC_NAMESPACE) && !builder.compare(DOC_PIPE)) {
            tag.done(phpDocProperty);
            return true;
        }

        tag.rollbackTo();
        return false;
    }

    protected static void parseValue(PhpPsiBuilder builder) {
        PsiBuilder.Marker value = builder.mark();
        // The loop stops before the value-end token but eats a closing brace, so the brace ends up
        // inside the value element.
        while (!builder.compare(DOC_TAG_VALUE_END) && !builder.compareAndEat(DOC_RBRACE) && !builder.eof()) {
            builder.advanceLexer();
        }
        value.done(phpDocTagValue);
    }

}
