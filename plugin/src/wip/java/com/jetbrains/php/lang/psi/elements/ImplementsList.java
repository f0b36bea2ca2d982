package com.jetbrains.php.lang.psi.elements;

/**
 * The implements clause of a class.
 */
public interface ImplementsList extends PhpPsiElement {
    public ClassReference[] getReferenceElements();
}
