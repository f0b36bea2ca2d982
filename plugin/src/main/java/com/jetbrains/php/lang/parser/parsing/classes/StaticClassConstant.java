/*
 * Parses a class constant access such as "Foo::BAR" or "static::BAR" into a
 * CLASS_CONSTANT_REFERENCE node, then lets Array.tryParsingArrayDeref extend it with any array
 * dereference that follows. The class reference is parsed speculatively and rolled back when no
 * '::' follows, so the caller can try other expression forms on the same tokens.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.primary.Array;

public class StaticClassConstant {
    /**
     * Tokens accepted as the constant name after '::'; keywords are allowed as well as plain
     * identifiers.
     */
    public static final TokenSet NN = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

    public static IElementType parse(PhpPsiBuilder builder) {
        if (!builder.compare(PhpTokenTypes.IDENTIFIER) &&
                !builder.compare(PhpTokenTypes.kwSTATIC) &&
                !builder.compare(PhpTokenTypes.NAMESPACE_RESOLUTION) &&
                !builder.compare(PhpTokenTypes.kwNAMESPACE)) {
            return PhpElementTypes.EMPTY_INPUT;
        }

        PsiBuilder.Marker classConstantReference = builder.mark();

        ClassReference.parse(builder);


        if (!builder.compareAndEat(PhpTokenTypes.SCOPE_RESOLUTION)) {
            classConstantReference.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }

        builder.match(NN);

        // The node is closed even when no name followed '::', so "Foo::" still yields a constant
        // reference node.
        classConstantReference.done(PhpElementTypes.CLASS_CONSTANT_REFERENCE);
        // The completed marker is passed on, so an array dereference can be wrapped around the
        // constant reference just built.
        Array.tryParsingArrayDeref(builder, classConstantReference);
        return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
    }
}
