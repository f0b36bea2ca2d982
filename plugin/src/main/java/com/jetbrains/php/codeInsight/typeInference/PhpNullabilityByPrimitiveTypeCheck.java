package com.jetbrains.php.codeInsight.typeInference;

import org.jetbrains.annotations.NotNull;

/**
 * The nullability a loose comparison with a primitive value gives, e.g. `$x == 5` tells $x is not
 * null and `$x == 0` that it may be. It acts as the plain NULL / NOT_NULL state it wraps, but is a
 * state of its own, so it is never taken for the state a null check gives.
 */
public final class PhpNullabilityByPrimitiveTypeCheck extends PhpDfaDelegateBasedTypeState {
  public static final PhpDfaBasedTypeState NULL = new PhpNullabilityByPrimitiveTypeCheck("NULL_BY_PRIMITIVE_COMPARISON", PhpDfaBasedTypeState.NULL);
  public static final PhpDfaBasedTypeState NOT_NULL =
    new PhpNullabilityByPrimitiveTypeCheck("NOT_NULL_BY_PRIMITIVE_COMPARISON", PhpDfaBasedTypeState.NOT_NULL);

  private PhpNullabilityByPrimitiveTypeCheck(@NotNull String name, @NotNull PhpDfaBasedTypeState nullability) {
    super(name, nullability);
  }
}
