package com.jetbrains.php.lang.psi.elements;

/**
 * An element that can be called back: a function or a method.
 */
public interface PhpCallbackElement extends PhpPsiElement {
}
