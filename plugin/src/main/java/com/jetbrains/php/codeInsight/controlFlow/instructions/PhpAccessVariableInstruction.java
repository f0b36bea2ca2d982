/*
 * Adds the name of the accessed variable to the access instruction contract, plus a shared empty
 * array.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import org.jetbrains.annotations.NotNull;

public interface PhpAccessVariableInstruction extends PhpAccessInstruction {
  PhpAccessVariableInstruction[] EMPTY_ARRAY = new PhpAccessVariableInstruction[0];

  @NotNull
  CharSequence getVariableName();
}
