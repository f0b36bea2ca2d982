/*
 * Base for control-flow graph nodes: each node owns its predecessor list and a number, while
 * subclasses decide how successors are stored and rewired. Linking goes through join, which only
 * records the caller as a predecessor of the target, so subclasses extend it to record the forward
 * edge. The toString output prints the node number and the sorted numbers of its predecessors and
 * successors, the latter gathered through appendSuccessors.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInstructionImpl implements PhpInstruction {
  @NotNull private List<PhpInstruction> myPredecessors = new SmartList<PhpInstruction>();
  /**
   * Public and never assigned in this class, so it stays 0 until set from outside; num() returns
   * it.
   */
  public int myNumber;

  @Override
  public abstract void appendSuccessors(@NotNull Collection<PhpInstruction> successors);

  @Override
  @NotNull
  public final Collection<PhpInstruction> getPredecessors() {
    return myPredecessors;
  }

  @Override
  public final int num() {
    return myNumber;
  }

  public void join(@NotNull PhpInstructionImpl instruction) {
    Collection<PhpInstruction> predecessors = instruction.getPredecessors();
    predecessors.add(this);
  }

  public abstract void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor);

  @Override
  public boolean process(@NotNull PhpInstructionProcessor instructionProcessor) {
    return instructionProcessor.processInstruction(this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("(N:").append(num()).append(") ");
    sb.append("(P:").append(getNumbers(getPredecessors())).append(") ");
    Collection<PhpInstruction> successors = new ArrayList<PhpInstruction>();
    appendSuccessors(successors);
    sb.append("(S:").append(getNumbers(successors)).append(")");
    return sb.toString();
  }

  /**
   * Copies each instruction's number into an array, sorts it ascending and joins the numbers with
   * commas, so numbers 7, 3, 5 print as 3,5,7 and an empty collection prints as nothing.
   */
  private static String getNumbers(@NotNull Collection<PhpInstruction> instructions) {
    StringBuilder sb = new StringBuilder();
    int[] nums = new int[instructions.size()];
    int i = 0;
    for (PhpInstruction instruction : instructions) {
       nums[i++] = instruction.num();
    }
    Arrays.sort(nums);
    for (int j = 0; j < nums.length; j++) {
      if (j != 0)
        sb.append(",");
      sb.append(nums[j]);
    }
    return sb.toString();
  }
}
