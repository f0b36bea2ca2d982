/*
 * Represents a read, write or other access to a named variable, adding the name to the anchor and
 * access kept by the superclass; process dispatches to the processor's variable callback.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpAccessVariableInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessVariableInstruction {
  @NotNull final String myVariableName;

  /**
   * Takes the name before the access, unlike the constant instruction, whose constructor takes the
   * access before the name.
   */
  public PhpAccessVariableInstructionImpl(@NotNull PhpPsiElement anchor,
                                          @NotNull String variableName,
                                          @NotNull Access access) {
    super(anchor, access);
    myVariableName = variableName;
  }

  @NotNull
  public String getVariableName() {
    return myVariableName;
  }

  public String toString() {
    return super.toString() + " " + getAccess().toString() + " VARIABLE " + myVariableName;
  }

  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessVariableInstruction(this);
  }
}
