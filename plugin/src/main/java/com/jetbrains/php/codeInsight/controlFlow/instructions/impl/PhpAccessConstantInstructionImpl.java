/*
 * Access instruction for a constant that stores the constant's name as text, anchored on a
 * ConstantReference, with the access kind kept by the base class. process dispatches to the
 * processor's constant-access method, and toString prints the access and name.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessConstantInstruction;
import com.jetbrains.php.lang.psi.elements.ConstantReference;

import org.jetbrains.annotations.NotNull;

public class PhpAccessConstantInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessConstantInstruction {
  @NotNull private final CharSequence myConstantName;

  public PhpAccessConstantInstructionImpl(@NotNull ConstantReference anchor,
                                          @NotNull Access access,
                                          @NotNull CharSequence name) {
    super(anchor, access);
    myConstantName = name;
  }

  @NotNull
  public CharSequence getConstantName() {
    return myConstantName;
  }

  @Override
  public String toString() {
    // For constant name FOO, the text ends with " CONSTANT FOO".
    return super.toString() + " " + getAccess().toString() + " CONSTANT " + myConstantName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessConstantInstruction(this);
  }
}
