/*
 * Represents a break or continue jump in the control flow, keeping the statement it targets, which
 * may be null. It is passed to processors through processBreakContinueInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpBreakContinueInstructionImpl extends PhpLinearInstructionImpl implements PhpBreakContinueInstruction {
  @Nullable
  private final Statement myTargetStatement;

  public PhpBreakContinueInstructionImpl(@Nullable Statement targetStatement) {
    myTargetStatement = targetStatement;
  }

  @Override
  public Statement getTargetStatement() {
    return myTargetStatement;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processBreakContinueInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " BREAK/CONTINUE";
  }
}
