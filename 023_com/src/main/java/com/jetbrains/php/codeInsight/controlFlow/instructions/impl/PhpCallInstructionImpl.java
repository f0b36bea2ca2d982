/*
 * Models a function call in the control flow graph as a linear step that can also lead to
 * exception handlers. The constructor adds this call to each catch target's predecessors.
 * appendSuccessors then lists those same targets after the ordinary successors from the linear
 * base, so the edges agree in both directions. The processor sees the call through process.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpCallInstructionImpl extends PhpLinearInstructionImpl implements PhpCallInstruction {
  private final FunctionReference myFunctionReference;
  /**
   * Handler entry points the call can reach. The caller's list is stored and returned as given,
   * and predecessors are only set in the constructor, so later edits to the list do not touch
   * those back edges.
   */
  private final List<PhpHostInstruction> myCatchTargets;

  public PhpCallInstructionImpl(@NotNull FunctionReference reference, @NotNull List<PhpHostInstruction> catchTargets) {
    myFunctionReference = reference;
    myCatchTargets = catchTargets;
    // Back edges are added during construction, before any traversal. An empty list adds none, and
    // the call then has only its linear successors.
    for (PhpHostInstruction catchTarget : catchTargets) {
      catchTarget.getPredecessors().add(this);
    }
  }

  @NotNull
  @Override
  public Collection<PhpHostInstruction> getCatchTargets() {
    return myCatchTargets;
  }

  @NotNull
  @Override
  public FunctionReference getFunctionReference() {
    return myFunctionReference;
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
    super.appendSuccessors(instructions);
    instructions.addAll(myCatchTargets);
  }

  @Override
  public String toString() {
    String name = myFunctionReference.getText();
    // References without a name node are tagged DYNAMIC; the printed name is the reference's own
    // source text.
    return super.toString() + "    CALL " + (myFunctionReference.getNameNode() != null ? "" : "DYNAMIC ") + name;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processPhpCallInstruction(this);
  }
}
