package com.jetbrains.php.lang.psi.elements;

/**
 * Namespace part of a qualified name.
 */
public interface PhpNamespaceReference extends PhpPsiElement {
    public String getFullName();
}
