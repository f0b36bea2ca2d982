/*
 * Models a PHP throw as a control-flow node whose outgoing edges also lead to the catch hosts that
 * can receive the exception, on top of what the argument-carrying parent contributes. The
 * constructor adds the throw to each catch target's predecessor list, and appendSuccessors
 * supplies the matching forward edges. This keeps both directions of the graph consistent as soon
 * as the instruction exists. Visitors reach it through processThrowInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpThrowInstructionImpl extends PhpInstructionWithArgument implements PhpThrowInstruction {
  private final PhpThrowExpression myThrowExpression;
  private final Collection<PhpHostInstruction> myCatchTargets;

  public PhpThrowInstructionImpl(
    @NotNull PhpThrowExpression throwExpression,
    @Nullable PhpExpression argument,
    @NotNull Collection<PhpHostInstruction> catchTargets) {
    super(argument);
    myThrowExpression = throwExpression;
    myCatchTargets = catchTargets;
    // An empty catchTargets collection adds no back edges, so the throw keeps only the successors
    // its parent provides.
    for (PhpHostInstruction catchTarget : catchTargets) {
      catchTarget.getPredecessors().add(this);
    }
  }

  @Override
  public @NotNull PhpThrowExpression getThrowExpression() {
    return myThrowExpression;
  }

  @Override
  public @NotNull Collection<PhpHostInstruction> getCatchTargets() {
    return myCatchTargets;
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
    super.appendSuccessors(instructions);
    // Catch targets are appended after whatever the parent adds, so the parent's successors come
    // first in the resulting list.
    instructions.addAll(myCatchTargets);
  }

  @Override
  public boolean process(final @NotNull PhpInstructionProcessor processor) {
    return processor.processThrowInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " THROW";
  }
}
