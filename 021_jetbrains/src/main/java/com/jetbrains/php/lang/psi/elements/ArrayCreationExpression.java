package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * PSI node for an array literal, either in the short or the long syntax form.
 */
public interface ArrayCreationExpression extends PhpExpression {
    public boolean isShortSyntax();

    /**
     * Never null; an empty literal gives an empty array.
     */
    @NotNull
    public PhpPsiElement[] getHashElements();
}
