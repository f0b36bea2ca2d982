package com.jetbrains.php.lang.psi.elements;

/**
 * An unset(...) statement.
 */
public interface PhpUnset extends StatementWithArguments {
}
