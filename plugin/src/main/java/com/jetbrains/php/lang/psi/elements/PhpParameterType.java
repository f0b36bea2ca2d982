package com.jetbrains.php.lang.psi.elements;

/**
 * The type written in a parameter declaration.
 */
public interface PhpParameterType extends PhpTypeDeclaration {
}
