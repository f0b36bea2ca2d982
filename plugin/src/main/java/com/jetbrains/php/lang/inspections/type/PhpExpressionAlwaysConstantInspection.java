package com.jetbrains.php.lang.inspections.type;

/**
 * Expressions that always evaluate to the same value.
 */
public final class PhpExpressionAlwaysConstantInspection {
  private PhpExpressionAlwaysConstantInspection() {
  }

  /**
   * The value a condition always has.
   */
  public enum ConstantValue {
    TRUE,
    FALSE
  }
}
