/*
 * Wraps a fixed array of PHP control-flow instructions whose first element is the entry point and
 * whose last is the exit point. Arrays of 10000 or more instructions are swapped at construction
 * for a two-instruction flow. getInstruction looks up access instructions by their anchor element
 * through a map that is built lazily from the array on first use and then reused.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.google.common.collect.ImmutableMultimap;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEntryPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpControlFlowImpl implements PhpControlFlow {
  /**
   * Fallback flow holding only an entry point followed by an exit point, so getEntryPoint and
   * getExitPoint still find their instructions when a large array is dropped.
   */
  public static final PhpInstruction[] EMPTY = {new PhpEntryPointInstructionImpl(),
                                                  new PhpExitPointInstructionImpl()};
  private final PhpInstruction[] myInstructions;
  /**
   * Null until the first getInstruction call; after that it maps each access instruction's anchor
   * to its instructions in array order.
   */
  private ImmutableMultimap<PhpPsiElement, PhpInstruction> myInstructionMap;


  public PhpControlFlowImpl(@NotNull PhpInstruction[] instructions) {
    // A 12000-instruction array becomes the shared EMPTY flow of length 2, while 9999 instructions
    // are kept as given.
    myInstructions = instructions.length < 10000 ? instructions : EMPTY;
  }

  @NotNull
  @Override
  public PhpInstruction[] getInstructions() {
    return myInstructions;
  }

  @NotNull
  @Override
  public PhpEntryPointInstruction getEntryPoint() {
    // Assumes index 0 holds the entry point, so the array must be non-empty.
    return (PhpEntryPointInstruction)myInstructions[0];
  }

  @NotNull
  @Override
  public PhpExitPointInstruction getExitPoint() {
    return ((PhpExitPointInstruction)myInstructions[myInstructions.length - 1]);
  }

  @Override
  public <T extends PhpAccessInstruction> T getInstruction(PhpPsiElement element, Class<T> instruction) {
    // The map is built once from the final array and never rebuilt.
    if (myInstructionMap == null) {
      ImmutableMultimap.Builder<PhpPsiElement, PhpInstruction> builder = ImmutableMultimap.builder();
      for (PhpInstruction instr : myInstructions) {
        if (instr instanceof PhpAccessInstruction) {
          builder.put(((PhpAccessInstruction)instr).getAnchor(), instr);
        }
      }
      myInstructionMap = builder.build();
    }
    // An element with no access instruction yields an empty collection, which falls through to the
    // stream below and returns null.
    Collection<PhpInstruction> instrs = myInstructionMap.get(element);
    // With a single instruction, skip the stream and return it only if it has the requested class.
    if (instrs.size() == 1) {
      PhpInstruction instruction1 = instrs.iterator().next();
      return instruction.isInstance(instruction1) ? (T)instruction1 : null;
    }
    // With several instructions on one anchor, the first in array order that is an instance of the
    // requested class wins.
    return (T)instrs.stream().filter(it -> instruction.isInstance(it)).findFirst().orElse(null);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for(PhpInstruction item: myInstructions) {
      builder.append(item);
      builder.append("\n");
    }
    return builder.toString();
  }
}
