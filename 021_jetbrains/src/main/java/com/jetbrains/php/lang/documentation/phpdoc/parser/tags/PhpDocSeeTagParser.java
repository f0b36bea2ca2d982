/*
 * Parses the @see tag contents as a comma-separated list of references. Each reference is a run of
 * identifier, variable, static, dot and parenthesis tokens wrapped in a phpDocRef node, and
 * parseContents always reports success.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class PhpDocSeeTagParser extends PhpDocTagParser {
    @Override
    public boolean parseContents(PhpPsiBuilder builder) {
        parseRef(builder);

        return true;
    }

    private static void parseRef(PhpPsiBuilder builder) {
        while ((builder.compare(DOC_IDENTIFIER) || builder.compare(DOC_VARIABLE)) && !builder.eof()) {
            final PsiBuilder.Marker ref = builder.mark();
            while (builder.compare(DOC_IDENTIFIER) || builder.compare(DOC_STATIC) || builder.compare(DOC_DOT) || builder.compare(DOC_VARIABLE) || builder.compare(DOC_RPAREN) || builder.compare(DOC_LPAREN)) {
                builder.advanceLexer();
            }

            ref.done(phpDocRef);

            // Without a comma after a reference the list ends, leaving the remaining tokens for
            // the tag value.
            if (!builder.compareAndEat(DOC_COMMA)) {
                return;
            }
        }
    }
}
