package com.jetbrains.php.lang.psi.elements;

/**
 * A continue statement, with an optional level.
 */
public interface PhpContinue extends StatementWithArgument {
}
