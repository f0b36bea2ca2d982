package com.jetbrains.php.lang.psi.elements;

/**
 * A goto statement; it refers to a label.
 */
public interface PhpGoto extends PhpReference, Statement {
}
