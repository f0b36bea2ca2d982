/*
 * Models the matching outcome of a switch case, which also keeps an extra edge to the instruction
 * where the case body starts. The constructor registers this instruction as a predecessor of that
 * target. appendSuccessors reports the target after the inherited successors. replaceSuccessor
 * keeps the edge in step when the graph is rewired.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCaseConditionInstructionImpl extends PhpBaseCaseConditionInstructionImpl {
  private PhpInstruction myTrueBranchInstruction;

  public PhpCaseConditionInstructionImpl (PsiElement caseArgument, PsiElement switchArgument, @NotNull PhpInstruction trueBranchInstruction) {
    // The result is fixed to true because this instruction always stands for the case having
    // matched.
    super(caseArgument, switchArgument, true);
    myTrueBranchInstruction = trueBranchInstruction;
    trueBranchInstruction.getPredecessors().add(this);
  }

  @Override
  public final void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    super.replaceSuccessor(oldSuccessor, newSuccessor);

    // Compared by identity; if newSuccessor is null the extra edge is dropped, and
    // appendSuccessors then skips it.
    if (myTrueBranchInstruction == oldSuccessor) {
      myTrueBranchInstruction = newSuccessor;
    }
  }

  @Override
  public final void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
    super.appendSuccessors(instructions);

    if (myTrueBranchInstruction != null) {
      instructions.add(myTrueBranchInstruction);
    }
  }

  public PhpInstruction getTrueBranchInstruction () {
    return myTrueBranchInstruction;
  }
}
