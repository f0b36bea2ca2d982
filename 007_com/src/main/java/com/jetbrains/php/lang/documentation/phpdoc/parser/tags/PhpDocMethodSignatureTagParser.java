/*
 * Parses the text of a PHPDoc method tag into a tree whose root element has the given type, using
 * a PhpPsiBuilder wrapper over the supplied builder. It eats the @ sign, the tag label and an
 * optional static keyword, then reads a pipe-separated list of return types, keeping them only if
 * a name token follows. Next it reads a method name with an optional parenthesized parameter list.
 * When that list is empty and another name with parentheses follows, the second name becomes the
 * method element instead. Whatever remains up to end of input is wrapped as the description, and
 * the built tree is returned.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

import org.jetbrains.annotations.NotNull;

/**
 * Method signature := [static] {return-type} {method/name} ([{$paramName} [= {default}]]) [description...]
 */
public class PhpDocMethodSignatureTagParser extends PhpDocTagParser implements PsiParser, PhpTokenTypes {
    @Override
    @NotNull
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        PhpPsiBuilder phpBuilder = new PhpPsiBuilder(builder);

        PsiBuilder.Marker methodTag = phpBuilder.mark();
        phpBuilder.match(opSILENCE, "@ expected");
        phpBuilder.match(IDENTIFIER, "method label expected"); // "method"

        phpBuilder.compareAndEat(PhpTokenTypes.kwSTATIC);

        // parse return types; rolled back if no method name follows them
        PsiBuilder.Marker typesStart = builder.mark();

        do {
            final PsiBuilder.Marker typeMarker = phpBuilder.mark();
            // When no class reference is found, the keywords array and callable and a $this
            // variable may each be eaten, and all are optional, so the type element can end up
            // empty.
            if (ClassReference.parse(phpBuilder) == PhpElementTypes.EMPTY_INPUT) {
                phpBuilder.compareAndEat(PhpTokenTypes.kwARRAY);
                phpBuilder.compareAndEat(PhpTokenTypes.kwCALLABLE);

                if (phpBuilder.compare(VARIABLE) && "$this".equals(phpBuilder.getTokenText())) {
                    builder.advanceLexer();
                }
            }
            else {
                // After a class reference, a following "[]" pair is kept in the type, while a lone
                // "[" is rolled back so it is not swallowed.
                final PsiBuilder.Marker array = phpBuilder.mark();
                if (phpBuilder.compareAndEat(chLBRACKET)) {
                    if (phpBuilder.compareAndEat(chRBRACKET)) {
                        array.drop();
                    }
                    else {
                        array.rollbackTo();
                    }
                }
                else {
                    array.rollbackTo();
                }
            }
            // Each pass makes one type element and a pipe starts the next, so "int|string[]"
            // yields two.
            typeMarker.done(phpDocMethodType);
        }
        while (phpBuilder.compareAndEat(opBIT_OR));

        // In "@method foo()" the tokens eaten as types are "foo", so with no name after them they
        // are rolled back for the name parse below.
        if (phpBuilder.compare(IDENTIFIER) || phpBuilder.compare(tsKEYWORDS)) {
            typesStart.drop();
        }
        else {
            typesStart.rollbackTo();
        }

        // parse the method name and signature; an empty first signature may be followed by a second one
        PsiBuilder.Marker firstSignature = builder.mark();
        // Both markers start at the name. firstMethod covers a single name, while firstSignature
        // stays open so it can enclose an empty first signature.
        PsiBuilder.Marker firstMethod = builder.mark();
        boolean firstSignatureIsEmpty = false;
        if ((phpBuilder.compareAndEat(IDENTIFIER) || phpBuilder.compareAndEat(tsKEYWORDS))) {
            if (phpBuilder.compare(chLPAREN)) {
                phpBuilder.match(chLPAREN);
                if (phpBuilder.compare(chRPAREN)) {
                    // An empty "()" leaves the outer marker open, because a second name with
                    // parameters may follow and would then be the method.
                    firstSignatureIsEmpty = true;
                    phpBuilder.match(chRPAREN);

                    firstMethod.drop();
                }
                else {
                    ParameterList.parse(phpBuilder, true);
                    phpBuilder.match(chRPAREN);

                    firstMethod.done(phpDocMethod);
                }
            }
            else {
                firstMethod.done(phpDocMethod);
            }
        }
        else {
            // Without a name token nothing is consumed here.
            firstMethod.rollbackTo();
        }

        if (firstSignatureIsEmpty) {
            final PsiBuilder.Marker secondMethod = builder.mark();
            if ((phpBuilder.compareAndEat(IDENTIFIER) || phpBuilder.compareAndEat(tsKEYWORDS))) {
                if (phpBuilder.compare(chLPAREN)) {
                    phpBuilder.match(chLPAREN);
                    ParameterList.parse(phpBuilder, true);
                    phpBuilder.match(chRPAREN);

                    secondMethod.done(phpDocMethod);
                    // For "foo() bar($x)", bar and its parameters become the method, and the
                    // marker around foo() is dropped.
                    firstSignature.drop();
                }
                else {
                    secondMethod.rollbackTo();
                    // With no parenthesized second name, the first name with its empty parentheses
                    // becomes the method element.
                    firstSignature.done(phpDocMethod);
                }
            }
            else {
                secondMethod.rollbackTo();
                firstSignature.done(phpDocMethod);
            }
        }
        else {
            firstSignature.drop();
        }

        // skip all the remaining tokens
        PsiBuilder.Marker methodDescription = builder.mark();
        // Every remaining token, whatever its type, goes into the description.
        while (!builder.eof()) {
            builder.advanceLexer();
        }
        methodDescription.done(DOC_METHOD_DESCRIPTION);

        // mark parsed tag as PsiElement
        methodTag.done(root);

        return phpBuilder.getTreeBuilt();
    }
}
