/*
 * Reports the variable name a check is about and whether it is negated.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import org.jetbrains.annotations.NotNull;

public interface PhpVariableBasedTypeState {
  @NotNull
  String getVariableName();

  boolean isNegated();
}
