package com.jetbrains.php.codeInsight.controlFlow.instructions;

import org.jetbrains.annotations.NotNull;

/**
 * Access to a field through an object that is not a plain variable.
 */
public interface PhpAccessFieldInObjectContextInstruction extends PhpAccessInstruction {
  @NotNull
  CharSequence getFieldName();
}
