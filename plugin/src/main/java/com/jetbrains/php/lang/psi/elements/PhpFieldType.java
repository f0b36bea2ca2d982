package com.jetbrains.php.lang.psi.elements;

/**
 * The type written in a field declaration.
 */
public interface PhpFieldType extends PhpTypeDeclaration {
}
