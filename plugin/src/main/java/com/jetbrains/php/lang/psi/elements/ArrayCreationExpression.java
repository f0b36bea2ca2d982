/*
 * Array literal expression that tells whether the short [] form was written and yields its hash
 * elements, never null; INSTANCEOF filters elements by this type.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

public interface ArrayCreationExpression extends PhpExpression {
    public boolean isShortSyntax();

    @NotNull
    public Iterable<ArrayHashElement> getHashElements();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof ArrayCreationExpression;
}
