/*
 * Adds the name of the accessed constant to the access instruction contract.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import org.jetbrains.annotations.NotNull;

public interface PhpAccessConstantInstruction extends PhpAccessInstruction {
  @NotNull
  CharSequence getConstantName();
}
