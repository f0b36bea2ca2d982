/*
 * Parses a class method declaration: optional attributes and modifiers, 'function', an optional
 * reference marker, the name, the parameter list, an optional return type, and then either ';' or
 * a braced body. The result is one CLASS_METHOD node. A token pre-check runs before any marker is
 * taken. If the attributes and modifiers are not followed by 'function', the marker is rolled back
 * so ClassStatementList gets the same tokens back and can report them itself.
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
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.functions.Function;
import com.jetbrains.php.lang.parser.parsing.functions.IsReference;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

public class ClassMethod {

    public static IElementType parse(PhpPsiBuilder builder) {
        // Cheap pre-check before taking a marker; a token that is neither an attribute, a modifier
        // nor 'function' leaves the builder untouched.
        if (!builder.compare(PhpTokenTypes.ATTRIBUTE_START) && !builder.compare(PhpTokenTypes.tsMODIFIERS) &&
            !builder.compare(PhpTokenTypes.kwFUNCTION)) {
            return PhpElementTypes.EMPTY_INPUT;
        }

        PsiBuilder.Marker method = builder.mark();

        Attributes.parseAttributesList(builder);
        ClassMemberModifiers.parseMethodModifiers(builder);

        if (!builder.compare(PhpTokenTypes.kwFUNCTION)) {
            // Rolling back undoes the attributes and modifiers that were consumed, which keeps the
            // EMPTY_INPUT contract of leaving the builder where it started.
            method.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        builder.match(PhpTokenTypes.kwFUNCTION);
        IsReference.parse(builder);

        // Keywords are allowed as method names. A missing name is only reported, and parsing goes
        // on to the parameter list so the rest of the header still gets a tree.
        if (builder.compare(PhpTokenTypes.tsKEYWORDS) || builder.compare(PhpTokenTypes.IDENTIFIER)) {
            builder.advanceLexer();
        } else {
            builder.error(PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
        }

        // Without '(' the parameter list is not parsed and no ')' is looked for. The else branch
        // goes through match only so that the missing '(' is handled there.
        if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
            ParameterList.parse(builder, true);
            builder.match(PhpTokenTypes.chRPAREN);
        }
        else {
            builder.match(PhpTokenTypes.chLPAREN);
        }

        Function.parseReturnType(builder);

        IElementType result = parseMethodBody(builder);

        // optional trailing ';' after the method
        builder.compareAndEat(PhpTokenTypes.opSEMICOLON);

        method.done(result);
        return result;
    }

    /**
     * Both branches return CLASS_METHOD, so a method with no body or a broken body still produces
     * a method node. A ';' right after the header gives a method with no body, for example an
     * abstract or interface method.
     */
    private static IElementType parseMethodBody(PhpPsiBuilder builder) {
        if (builder.compareAndEat(PhpTokenTypes.opSEMICOLON)) {
            return PhpStubElementTypes.CLASS_METHOD;
        }
        if (builder.compare(PhpTokenTypes.chLBRACE)) { // parses the braced method body
            StatementList.parse(builder, TokenSet.EMPTY);
        } else {
            // Without '{' StatementList is never called, so tokens that follow are left for the
            // class member loop.
            builder.match(PhpTokenTypes.chLBRACE);
        }

        return PhpStubElementTypes.CLASS_METHOD;
    }
}
