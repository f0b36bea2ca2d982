package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * A throw used as an expression (PHP 8).
 */
public interface PhpThrowExpression extends PhpExpression {
  @Nullable PhpExpression getArgument();
}
