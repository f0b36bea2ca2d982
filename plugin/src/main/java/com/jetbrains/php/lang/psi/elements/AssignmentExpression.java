package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

/**
 * Assignment node; either side may be null while the code is incomplete.
 */
public interface AssignmentExpression extends PhpExpression {
    public @Nullable
    PhpPsiElement getVariable();

    public @Nullable
    PhpPsiElement getValue();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof AssignmentExpression;

    /**
     * The assigned value, as callers of the newer name read it.
     */
    default @Nullable PhpPsiElement getValue_2() {
        return getValue();
    }
}
