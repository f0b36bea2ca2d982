/*
 * Access instruction for a named variable that keeps the name next to the anchor and access kind
 * from its base class. process dispatches to the processor's variable-access method.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpAccessVariableInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessVariableInstruction {
  @NotNull final CharSequence myVariableName;

  public PhpAccessVariableInstructionImpl(@NotNull PhpPsiElement anchor, @NotNull CharSequence variableName, @NotNull Access access) {
    super(anchor, access);
    myVariableName = variableName;
  }

  @Override
  @NotNull
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Override
  public String toString() {
    // For variable name x, the text ends with " VARIABLE x", after the base text and the access
    // kind.
    return super.toString() + " " + getAccess().toString() + " VARIABLE " + myVariableName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessVariableInstruction(this);
  }
}
