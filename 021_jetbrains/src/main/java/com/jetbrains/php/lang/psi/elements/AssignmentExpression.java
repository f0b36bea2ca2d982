package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * Assignment node; either side may be null while the code is incomplete.
 */
public interface AssignmentExpression extends PhpExpression {
    public @Nullable
    PhpPsiElement getVariable();

    public @Nullable
    PhpPsiElement getValue();
}
