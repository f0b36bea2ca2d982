/*
 * Parses the text of an @method tag into a PSI tree: an optional static, optional return types,
 * the method name with its parameter list, and a trailing description. Return types are parsed
 * tentatively inside a marker and rolled back when no name follows them, because in '@method
 * foo()' the first identifier is the name, not a type. A second tentative pass handles an empty
 * parameter list followed by another name with parameters. All tokens left over, up to end of
 * input, go into the description node.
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

public class PhpDocMethodSignatureTagParser extends PhpDocTagParser implements PsiParser, PhpTokenTypes {
    @Override
    @NotNull
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        final PhpPsiBuilder phpBuilder = new PhpPsiBuilder(builder);
        final PsiBuilder.Marker rootMarker = phpBuilder.mark();

        // Method signature tag
        //   '@method [return type] [name]([type] [parameter]<, ...>) <description>'
        phpBuilder.match(opSILENCE, "@ expected");

        // method label
        phpBuilder.match(IDENTIFIER, "method label expected");
        // static
        phpBuilder.compareAndEat(kwSTATIC);

        //returnTypes
        final PsiBuilder.Marker typesMarker = builder.mark();
        // Each alternative of a union such as 'Foo[]|array' becomes its own phpDocMethodType node;
        // the loop repeats while a '|' separator is eaten.
        do {
            final PsiBuilder.Marker marker = phpBuilder.mark();
            // When no class reference is found, only the array keyword is tried as a type, and the
            // marker is still closed even if nothing was eaten.
            if(ClassReference.parse(phpBuilder) == PhpElementTypes.EMPTY_INPUT) {
                phpBuilder.compareAndEat(kwARRAY);
            }
            else {
                // A '[]' suffix is kept only when both brackets are present; a lone '[' is rolled
                // back so it stays for later parsing.
                final PsiBuilder.Marker typesArrayMarker = phpBuilder.mark();
                if(phpBuilder.compareAndEat(chLBRACKET)) {
                    if(phpBuilder.compareAndEat(chRBRACKET)) {
                        typesArrayMarker.drop();
                    }
                    else {
                        typesArrayMarker.rollbackTo();
                    }
                }
                else {
                    typesArrayMarker.rollbackTo();
                }
            }
            marker.done(phpDocMethodType);
        }
        while(phpBuilder.compareAndEat(opBIT_OR));
        if(phpBuilder.compare(IDENTIFIER) || phpBuilder.compare(tsKEYWORDS)) {
            // a name follows the types, so they were return types
            typesMarker.drop();
        }
        else {
            // no name follows, so the parsed type was the method name itself
            typesMarker.rollbackTo();
        }

        final PsiBuilder.Marker doc = builder.mark();
        final PsiBuilder.Marker method = builder.mark();
        // Set when the name is followed by '()'; that call is then held open under the doc marker
        // instead of becoming a method node here.
        boolean empty = false;
        if (phpBuilder.compareAndEat(IDENTIFIER) || phpBuilder.compareAndEat(tsKEYWORDS)) {
            if (phpBuilder.compare(chLPAREN)) {
                phpBuilder.match(chLPAREN);
                if (phpBuilder.compare(chRPAREN)) {
                    empty = true;
                    phpBuilder.match(chRPAREN);
                    method.drop();
                } else {
                    ParameterList.parse(phpBuilder);
                    phpBuilder.match(chRPAREN);
                    method.done(phpDocMethod);
                }
            } else {
                method.done(phpDocMethod);
            }
        } else {
            method.rollbackTo();
        }

        // For '@method foo() bar($x)', 'foo()' sets empty, then 'bar($x)' becomes the phpDocMethod
        // node and doc is dropped. For '@method foo() Returns x', 'Returns' has no '(' after it,
        // so method1 rolls back and doc wraps 'foo()' as the method.
        if (empty) {
            final PsiBuilder.Marker method1 = builder.mark();
            if (phpBuilder.compareAndEat(IDENTIFIER) || phpBuilder.compareAndEat(tsKEYWORDS)) {
                if (phpBuilder.compare(chLPAREN)) {
                    phpBuilder.match(chLPAREN);
                    ParameterList.parse(phpBuilder);
                    phpBuilder.match(chRPAREN);
                    method1.done(phpDocMethod);
                    doc.drop();
                } else {
                    method1.rollbackTo();
                    doc.done(phpDocMethod);
                }
            } else {
                method1.rollbackTo();
                doc.done(phpDocMethod);
            }
        } else {
            doc.drop();
        }

        PsiBuilder.Marker description = builder.mark();

        // The description absorbs every remaining token whatever its type, so no token is left
        // outside the root node.
        while (!builder.eof()) {
            builder.advanceLexer();
        }

        description.done(DOC_METHOD_DESCRIPTION);

        rootMarker.done(root);

        final ASTNode treeBuilt = phpBuilder.getTreeBuilt();

        return treeBuilt;
    }
}
