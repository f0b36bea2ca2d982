package com.jetbrains.php.lang.psi.elements;

/**
 * A label that goto jumps to.
 */
public interface PhpGotoLabel extends PhpNamedElement, Statement {
}
