package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * The extends clause of a class or interface.
 */
public interface ExtendsList extends PhpPsiElement {
    /**
     * Never null; with no extends clause the array is empty.
     */
    @NotNull
    ClassReference[] getReferenceElements();
}
