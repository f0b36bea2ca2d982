package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * PSI node for an indexing expression; both the indexed value and the index may be missing, so
 * callers must check for null.
 */
public interface ArrayAccessExpression extends PhpExpression {
    public @Nullable
    PsiElement getValue();

    public @Nullable
    ArrayIndex getIndex();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof ArrayAccessExpression;

    /**
     * The accessed value as a PHP element, as callers of the newer name read it.
     */
    default @Nullable PhpPsiElement getValue_2() {
        return getValue() instanceof PhpPsiElement value ? value : null;
    }
}
