/*
 * Parses a class constant declaration such as const A = 1, B = 2; into one CLASS_CONSTANTS node
 * with a CLASS_FIELD node for each constant. Without a leading const, nothing is consumed and
 * EMPTY_INPUT is returned. Otherwise CLASS_FIELD is returned, whatever follows.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class ClassConstant implements PhpTokenTypes {

    public static IElementType parse(PhpPsiBuilder builder) {
        final Marker classConstants = builder.mark();

        if (!builder.compareAndEat(kwCONST)) {
            classConstants.drop();
            return PhpElementTypes.EMPTY_INPUT;
        }

        final ParserPart constantParser = new ParserPart() {
            public IElementType parse(PhpPsiBuilder builder) {
                if (!builder.compare(IDENTIFIER)) {
                    return PhpElementTypes.EMPTY_INPUT;
                }

                // Once an identifier is seen, the constant node is always completed. A missing '='
                // or initializer is reported as an error instead of being rewound.
                final Marker classConstant = builder.mark();

                builder.match(IDENTIFIER);
                builder.match(opASGN);

                IElementType result = Expression.parse(builder);
                if (result == PhpElementTypes.EMPTY_INPUT) {
                    builder.error(PhpParserErrors.expected("initializer"));
                }

                classConstant.done(PhpStubElementTypes.CLASS_FIELD);

                return PhpStubElementTypes.CLASS_FIELD;
            }
        };

        // The first constant is parsed here and handed in as the lead result; later ones are read
        // by the same part after each comma.
        ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, constantParser.parse(builder),
                constantParser, false);

        builder.match(opSEMICOLON);

        classConstants.done(PhpElementTypes.CLASS_CONSTANTS);
        return PhpStubElementTypes.CLASS_FIELD;
    }

}
