/*
 * Parses a property declaration: variable modifiers, then one or more $name [= value] entries
 * separated by commas, then a semicolon. The whole is wrapped in CLASS_FIELDS, with a CLASS_FIELD
 * node for each entry. When modifiers are followed by no variable, the outer marker rolls back, so
 * the next parser tried by ClassStatementList, ClassMethod, sees the modifiers again.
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

public class ClassField implements PhpTokenTypes {

    public static IElementType parse(PhpPsiBuilder builder) {
        final Marker classFields = builder.mark();

        final IElementType result = ClassMemberModifiers.parseVariableModifiers(builder);

        if (result == PhpElementTypes.EMPTY_INPUT) {
            classFields.drop();
            return PhpElementTypes.EMPTY_INPUT;
        }

        final ParserPart fieldParser = new ParserPart() {
            public IElementType parse(PhpPsiBuilder builder) {
                if (!builder.compare(VARIABLE)) {
                    return PhpElementTypes.EMPTY_INPUT;
                }

                final Marker field = builder.mark();

                builder.match(VARIABLE);

                // The initializer is optional. An '=' with no expression after it is reported, and
                // the field node is still completed.
                if (builder.compareAndEat(opASGN)) {
                    IElementType result = Expression.parse(builder);
                    if (result == PhpElementTypes.EMPTY_INPUT) {
                        builder.error(PhpParserErrors.expected("initializer"));
                    }
                }

                field.done(PhpStubElementTypes.CLASS_FIELD);
                return PhpStubElementTypes.CLASS_FIELD;
            }
        };

        IElementType firstField = fieldParser.parse(builder);

        // For example, public function f() reaches this point on a non-variable token, so
        // everything, including the modifiers, is rewound.
        if (firstField == PhpElementTypes.EMPTY_INPUT) {
            classFields.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, firstField, fieldParser, false);

        builder.match(opSEMICOLON);

        classFields.done(PhpElementTypes.CLASS_FIELDS);
        return PhpElementTypes.CLASS_FIELDS;
    }

}
