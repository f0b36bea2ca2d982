package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

/**
 * A condition instruction paired with the instruction of the opposite branch.
 */
public interface PhpInstructionWithInversedEx {
  void setInverseInstruction(PhpInstructionWithInversedEx instruction);

  PhpInstructionWithInversedEx getInverseInstruction();
}
