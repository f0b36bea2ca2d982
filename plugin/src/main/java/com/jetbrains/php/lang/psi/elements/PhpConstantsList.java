package com.jetbrains.php.lang.psi.elements;

/**
 * A const statement declaring one or more global constants.
 */
public interface PhpConstantsList extends PhpPsiElement {
}
