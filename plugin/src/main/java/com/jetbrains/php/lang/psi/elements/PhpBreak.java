package com.jetbrains.php.lang.psi.elements;

/**
 * A break statement, with an optional level.
 */
public interface PhpBreak extends StatementWithArgument {
}
