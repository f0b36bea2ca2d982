package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment to several variables at once; getVariables never returns null.
 */
public interface MultiassignmentExpression extends AssignmentExpression {
    public @NotNull
    PhpPsiElement[] getVariables();
}
