package com.jetbrains.php.lang.psi.elements;

/**
 * Any PHP expression node, which has a type.
 */
public interface PhpExpression extends PhpPsiElement, PhpTypedElement {
}
