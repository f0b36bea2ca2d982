/*
 * Control-flow node for a PHP include expression that flows linearly to its next instruction and
 * dispatches to processIncludeInstruction, so visitors can treat includes separately.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.lang.psi.elements.Include;

import org.jetbrains.annotations.NotNull;

public class PhpIncludeInstructionImpl extends PhpLinearInstructionImpl implements PhpIncludeInstruction {
  public PhpIncludeInstructionImpl(Include expression) {
    super(expression);
  }

  @Override
  public boolean process(final @NotNull PhpInstructionProcessor processor) {
    return processor.processIncludeInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " INCLUDE";
  }
}
