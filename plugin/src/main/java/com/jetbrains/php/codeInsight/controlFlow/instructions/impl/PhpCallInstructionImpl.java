/*
 * Records a function or method call as a graph step that can also jump to exception handlers. Each
 * host in catchTargets becomes an extra successor and gets this call added to its predecessors
 * when the instruction is built, so both directions of the edge exist from the start. Visitors
 * reach it through processPhpCallInstruction.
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
  private final List<PhpHostInstruction> myCatchTargets;

  public PhpCallInstructionImpl(@NotNull FunctionReference reference, @NotNull List<PhpHostInstruction> catchTargets) {
    super(reference);

    myFunctionReference = reference;
    // The list is kept as passed in, so later changes to it by the caller show up in
    // getCatchTargets and appendSuccessors.
    myCatchTargets = catchTargets;

    for (PhpHostInstruction h : catchTargets) {
      h.getPredecessors().add(this);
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
    // Catch targets come after the normal successors, so a walk reaches the ordinary next step
    // before the handlers.
    instructions.addAll(myCatchTargets);
  }

  public String toString() {
    String name = myFunctionReference.getText();
    // A reference with no name node, such as a call through a variable, is tagged "DYNAMIC "
    // before its source text.
    return super.toString() + "    CALL " + (myFunctionReference.getNameNode() != null ? "" : "DYNAMIC ") + name;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processPhpCallInstruction(this);
  }
}
