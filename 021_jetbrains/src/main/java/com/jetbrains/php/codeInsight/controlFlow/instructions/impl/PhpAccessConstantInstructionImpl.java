/*
 * Represents an access to a named constant in the flow: the superclass keeps the ConstantReference
 * anchor and the access kind, and this class adds the name. process dispatches to the processor's
 * constant callback and returns its boolean, and toString appends the access kind, the CONSTANT
 * tag and the name after the base text.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessConstantInstruction;
import com.jetbrains.php.lang.psi.elements.ConstantReference;

import org.jetbrains.annotations.NotNull;

public class PhpAccessConstantInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessConstantInstruction {
  @NotNull private final String myConstantName;

  public PhpAccessConstantInstructionImpl(@NotNull ConstantReference anchor, @NotNull Access access, @NotNull String constantName) {
    super(anchor, access);
    myConstantName = constantName;
  }

  @NotNull
  public String getConstantName() {
    return myConstantName;
  }

  public String toString() {
    return super.toString() + " " + getAccess().toString() + " CONSTANT " + myConstantName;
  }

  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessConstantInstruction(this);
  }
}
