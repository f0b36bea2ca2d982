package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * An isset(...) expression.
 */
public interface PhpIsset extends PhpExpression {
  PhpExpression @NotNull [] getVariables();
}
