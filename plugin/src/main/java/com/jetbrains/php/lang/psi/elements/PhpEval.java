package com.jetbrains.php.lang.psi.elements;

/**
 * An eval(...) expression.
 */
public interface PhpEval extends PhpExpression {
}
