package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * A use statement together with its entries.
 */
public interface PhpUseList extends PhpPsiElement {
    /**
     * The array may be null, so check it before iterating.
     */
    public
    @Nullable
    PhpUse[] getDeclarations();
}
