package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Deque;
import java.util.Map;

/**
 * The host of a for loop. Where the loop's condition is known to hold on the first pass, the edge
 * that skips the loop entirely ({@link #getInitialInstructionToSkip()}) is not taken the first
 * time; it is remembered and taken only when the walk comes back to this host.
 */
public class PhpForLoopHostInstructionImpl extends PhpLoopHostInstructionImpl {
  private final boolean myConditionExecutedAtLeastOnce;
  private @Nullable PhpInstruction myInitialInstructionToSkip;

  public PhpForLoopHostInstructionImpl(PsiElement anchor, boolean conditionExecutedAtLeastOnce) {
    super(anchor);
    myConditionExecutedAtLeastOnce = conditionExecutedAtLeastOnce;
  }

  public boolean conditionExecutedAtLeastOnce() {
    return myConditionExecutedAtLeastOnce;
  }

  public void setInitialInstructionToSkip(@Nullable PhpInstruction instruction) {
    myInitialInstructionToSkip = instruction;
  }

  public @Nullable PhpInstruction getInitialInstructionToSkip() {
    return myInitialInstructionToSkip;
  }

  /**
   * Adds the successors of the first pass to the pool, and records the skipped exit under the
   * instruction that leads back to this host.
   */
  public void appendSuccessors(@NotNull Deque<PhpInstruction> pool, @NotNull Map<PhpInstruction, PhpInstruction> skipped) {
    for (PhpInstruction successor : mySuccessors) {
      if (successor == myInitialInstructionToSkip) {
        for (PhpInstruction predecessor : getPredecessors()) {
          if (predecessor.num() > num()) {
            skipped.put(predecessor, successor);
          }
        }
      }
      else {
        pool.add(successor);
      }
    }
  }
}
