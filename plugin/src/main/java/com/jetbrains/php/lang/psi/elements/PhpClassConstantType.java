package com.jetbrains.php.lang.psi.elements;

/**
 * The type written in a class constant declaration.
 */
public interface PhpClassConstantType extends PhpTypeDeclaration {
}
