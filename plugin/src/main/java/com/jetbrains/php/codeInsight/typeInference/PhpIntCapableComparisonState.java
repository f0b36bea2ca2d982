package com.jetbrains.php.codeInsight.typeInference;

import org.jetbrains.annotations.Nullable;

/**
 * A comparison state whose compared operand may be an int, so that integer range checks can be
 * set against it.
 */
public interface PhpIntCapableComparisonState {
  /**
   * The int value the variable is compared with, or null when the operand is not an int.
   */
  @Nullable
  Integer getValue();

  boolean isNegated();
}
