package com.jetbrains.php.lang.psi.elements;

/**
 * A string concatenation: a . b
 */
public interface ConcatenationExpression extends BinaryExpression {
}
