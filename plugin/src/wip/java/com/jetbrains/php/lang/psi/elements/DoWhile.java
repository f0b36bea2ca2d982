package com.jetbrains.php.lang.psi.elements;

/**
 * A do ... while loop.
 */
public interface DoWhile extends ControlStatement {
}
