/*
 * Marks a break or continue in the flow and keeps the statement it targets; process dispatches to
 * the processor's break/continue callback, and toString only appends a fixed tag, so the target is
 * not shown.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpBreakContinueInstruction;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpBreakContinueInstructionImpl extends PhpLinearInstructionImpl implements PhpBreakContinueInstruction {

  /**
   * May be null when the builder passed no target statement, so callers must check it.
   */
  @Nullable private final Statement myTargetStatement;

  public PhpBreakContinueInstructionImpl(@Nullable Statement breakTarget){
    myTargetStatement = breakTarget;
  }

  @Nullable
  public Statement getTargetStatement() {
    return myTargetStatement;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processBreakContinueInstruction(this);
  }

  public String toString() {
    return super.toString() + " BREAK/CONTINUE";
  }
}
