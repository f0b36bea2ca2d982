/*
 * Represents a function call that may transfer control to catch handlers: besides its normal
 * successor, every catch target becomes a successor. The constructor also adds this instruction to
 * each target's predecessor list, so the edges are recorded in both directions from the start.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpCallInstructionImpl extends PhpLinearInstructionImpl implements PhpCallInstruction {
  private final FunctionReference myFunctionReference;
  private final List<PhpHostInstruction> myCatchTargets;

  public PhpCallInstructionImpl(@NotNull FunctionReference reference, @NotNull List<PhpHostInstruction> catchTargets) {
    myFunctionReference = reference;
    myCatchTargets = catchTargets;
    for (PhpHostInstruction catchTarget : catchTargets) {
      catchTarget.getPredecessors().add(this);
    }
  }

  @NotNull
  public Collection<PhpHostInstruction> getCatchTargets() {
    return myCatchTargets;
  }

  @NotNull
  public FunctionReference getFunctionReference() {
    return myFunctionReference;
  }

  /**
   * Adds the base successors first and then all catch targets in list order, so an analysis
   * walking successors also reaches the handlers.
   */
  public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
    super.appendSuccessors(instructions);
    instructions.addAll(myCatchTargets);
  }

  public String toString() {
    return super.toString() + " CALL";
  }

}
