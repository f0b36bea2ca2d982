/*
 * Declares the PSI node for empty(...) and the expressions it checks.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * An empty(...) expression.
 */
public interface PhpEmpty extends PhpExpression {
  PhpExpression @NotNull [] getVariables();
}
