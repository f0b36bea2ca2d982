package com.jetbrains.php.lang.psi.elements;

/**
 * A shell command in backticks.
 */
public interface PhpShellCommandExpression extends PhpExpression {
}
