/*
 * Holds a built control flow as an ordered instruction array, storing and returning the very array
 * it is given. The first element is taken as the entry point and the last as the exit point, so
 * builders must place them there.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpControlFlowImpl implements PhpControlFlow {
  final PhpInstruction[] myInstructions;

  public PhpControlFlowImpl(@NotNull PhpInstruction[] instructions) {
    myInstructions = instructions;
  }

  @NotNull
  public PhpInstruction[] getInstructions() {
    return myInstructions;
  }

  @NotNull
  public PhpEntryPointInstruction getEntryPoint() {
    // Fails with an index error on an empty array, or with a ClassCastException if slot 0 is not
    // an entry instruction.
    return (PhpEntryPointInstruction)myInstructions[0];
  }

  @NotNull
  public PhpExitPointInstruction getExitPoint() {
    return (PhpExitPointInstruction)myInstructions[myInstructions.length - 1];
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (PhpInstruction instruction : myInstructions) {
      builder.append(instruction);
      builder.append("\n");
    }
    return builder.toString();
  }
}
