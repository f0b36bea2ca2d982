package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * A first-class callable made from a method: $a->f(...).
 */
public interface PhpCallableMethod extends PhpCallableFunction {
  @Nullable PhpExpression getClassReference();

  /** True for A::f(...), false for $a->f(...). */
  boolean isStatic();
}
