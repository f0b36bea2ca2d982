package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A first-class callable made from a method: $a->f(...).
 */
public interface PhpCallableMethod extends PhpCallableFunction, MemberReference {
  @Nullable PhpExpression getClassReference();

  /** True for A::f(...), false for $a->f(...). */
  boolean isStatic();

  @Override
  @NotNull Collection<String> getSignatureParts();
}
