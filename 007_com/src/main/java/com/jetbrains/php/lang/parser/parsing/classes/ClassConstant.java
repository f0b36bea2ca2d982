/*
 * Parses a class constant declaration: the 'const' keyword, one or more comma-separated "name =
 * expression" entries and a closing ';'. The whole statement becomes a CLASS_CONSTANTS node and
 * each entry a CLASS_CONST node. The static parse method consumes 'const', parses the first entry
 * itself, and hands that result together with the shared entry parser to the list helper, which
 * parses the remaining comma-separated entries.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class ClassConstant {
    private static final ParserPart CONSTANT_PARSER_PART = new ParserPart() {
        @Override
        public IElementType parse(PhpPsiBuilder builder) {
            PsiBuilder.Marker classConstant = builder.mark();
            // A keyword is accepted as a constant name as well as an identifier. On anything else
            // the marker is dropped, so no token is consumed, and EMPTY_INPUT tells the caller
            // that no entry is here.
            if (!builder.compare(PhpTokenTypes.tsKEYWORDS) && !builder.compare(PhpTokenTypes.IDENTIFIER)) {
                classConstant.drop();
                return PhpElementTypes.EMPTY_INPUT;
            }

            builder.advanceLexer();
            builder.match(PhpTokenTypes.opASGN);

            IElementType result = Expression.parse(builder);
            // A missing initializer is reported, but the entry is still closed as CLASS_CONST so
            // the tree keeps one node per entry.
            if (result == PhpElementTypes.EMPTY_INPUT) {
                builder.error(PhpParserErrors.expected("initializer"));
            }

            classConstant.done(PhpStubElementTypes.CLASS_CONST);
            return PhpStubElementTypes.CLASS_CONST;
        }
    };

    public static IElementType parse(PhpPsiBuilder builder) {
        PsiBuilder.Marker class_constants = builder.mark();

        if (!builder.compareAndEat(PhpTokenTypes.kwCONST)) {
            class_constants.drop();
            return PhpElementTypes.EMPTY_INPUT;
        }

        ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, CONSTANT_PARSER_PART.parse(builder), CONSTANT_PARSER_PART, false);

        builder.match(PhpTokenTypes.opSEMICOLON);
        class_constants.done(PhpElementTypes.CLASS_CONSTANTS);
        // Returns CLASS_CONST rather than the CLASS_CONSTANTS type of the node just closed;
        // ClassStatementList only checks this result against EMPTY_INPUT.
        return PhpStubElementTypes.CLASS_CONST;
    }
}
