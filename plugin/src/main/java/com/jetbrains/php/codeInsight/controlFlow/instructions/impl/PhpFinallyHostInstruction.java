package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The host where a finally block starts. Besides its normal predecessors it keeps the
 * instructions that leave the try early (return, throw), which also pass through finally.
 */
public class PhpFinallyHostInstruction extends PhpHostInstructionImpl {
  private final boolean myHaveCatchClauses;
  private final List<PhpInstruction> myInterruptiblePredecessors = new ArrayList<>();

  public PhpFinallyHostInstruction(boolean haveCatchClauses) {
    myHaveCatchClauses = haveCatchClauses;
  }

  public boolean haveCatchClauses() {
    return myHaveCatchClauses;
  }

  public void addInterruptiblePredecessor(@NotNull PhpInstruction instruction) {
    myInterruptiblePredecessors.add(instruction);
    if (instruction instanceof PhpHostInstructionImpl) ((PhpHostInstructionImpl)instruction).mySuccessors.add(this);
  }

  public @NotNull Collection<PhpInstruction> getInterruptiblePredecessors() {
    return myInterruptiblePredecessors;
  }

  @Override
  public String toString() {
    return super.toString() + " FINALLY";
  }
}
