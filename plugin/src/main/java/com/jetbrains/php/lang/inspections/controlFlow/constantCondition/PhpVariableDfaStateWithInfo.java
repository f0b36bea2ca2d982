package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

/**
 * A data-flow state that also keeps what it was inferred on (a checked call or cast), for the
 * checks that compare states of the same argument.
 */
public interface PhpVariableDfaStateWithInfo {
  PhpStateArgumentInfo getInfo();
}
