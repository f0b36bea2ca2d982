/*
 * Marks a break or continue statement as a linear step in the control flow graph and holds the
 * statement it targets, which may be null. process hands it to the processor's break/continue
 * callback, and toString prints BREAK/CONTINUE for either kind.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpBreakContinueInstructionImpl extends PhpLinearInstructionImpl implements PhpBreakContinueInstruction {
  /**
   * Target of the jump; null is accepted and returned unchanged by getTargetStatement.
   */
  @Nullable private final Statement myTargetStatement;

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
    return super.toString() + "    BREAK/CONTINUE";
  }
}
