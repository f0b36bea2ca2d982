/*
 * Call instruction that, besides its ordinary linear successors, can pass control to each catch
 * target it is given. The constructor links these edges backwards by adding this call to every
 * target's predecessors. appendSuccessors reports the same targets forwards, so both directions of
 * the graph agree.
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
    // The list is stored as given, so a target added to it later would appear among the successors
    // but would have no predecessor link back to this call.
    for (PhpHostInstruction catchTarget : catchTargets) {
      catchTarget.getPredecessors().add(this);
    }
  }

  @NotNull
  public Collection<PhpHostInstruction> getCatchTargets() {
    return myCatchTargets;
  }

  @Override
  @NotNull
  public FunctionReference getFunctionReference() {
    return myFunctionReference;
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
    super.appendSuccessors(successors);
    successors.addAll(myCatchTargets);
  }

  @Override
  public String toString() {
    return super.toString() + " CALL";
  }
}
