package com.jetbrains.php.lang.psi.elements;

/**
 * Marker type: declares nothing beyond PhpClass.
 */
public interface PhpClassAlias extends PhpClass {

}
