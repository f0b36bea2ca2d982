package com.jetbrains.php.lang.psi.elements;

/**
 * Marker for statement nodes.
 */
public interface Statement extends PhpPsiElement {

}
