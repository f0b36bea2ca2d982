package com.jetbrains.php.lang.psi.elements;

/**
 * A finally clause of a try statement.
 */
public interface Finally extends ControlStatement {
}
