/*
 * Instruction that stores its own successors in a list and adds one on each join. Every join also
 * registers this instruction as the target's predecessor, so both edge directions stay in step.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHostInstructionImpl extends PhpInstructionImpl implements PhpHostInstruction {
  protected List<PhpInstruction> mySuccessors = new SmartList<>();

  public PhpHostInstructionImpl() {
  }

  /**
   * Unlike the base join, this records the edge in both directions. A repeated join adds a
   * duplicate entry to both lists.
   */
  @Override
  public void join(@NotNull PhpInstructionImpl instruction) {
    super.join(instruction);
    mySuccessors.add(instruction);
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
    instructions.addAll(mySuccessors);
  }

  @Override
  public void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    for (int i = 0, mySuccessorsSize = mySuccessors.size(); i < mySuccessorsSize; i++) {
      PhpInstruction mySuccessor = mySuccessors.get(i);
      if (mySuccessor == oldSuccessor) {
        mySuccessors.set(i, newSuccessor);
      }
    }
  }

  @Override
  public String toString() {
    return super.toString() + " HOST";
  }

  /**
   * This returns the live list itself, so changes made by callers alter this instruction's edges.
   */
  @Override
  public Collection<PhpInstruction> getSuccessors() {
    return mySuccessors;
  }
}
