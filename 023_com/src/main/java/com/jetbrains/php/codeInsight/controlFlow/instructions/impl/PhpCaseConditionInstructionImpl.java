/*
 * Models one case label of a switch as a condition step. Its base class holds the case and switch
 * expressions, and this class adds an edge to the first instruction of the case body. The
 * constructor registers itself as that instruction's predecessor, and appendSuccessors reports it
 * after the base's successors. replaceSuccessor keeps the field in step when the graph is
 * rewritten.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCaseConditionInstructionImpl extends PhpBaseCaseConditionInstructionImpl {
  /**
   * Entry of the case body. It becomes null if replaceSuccessor swaps it for null, and
   * appendSuccessors then leaves it out.
   */
  private PhpInstruction myTrueBranchInstruction;

  /**
   * @param caseArgument         case expression
   * @param switchArgument       switch expression
   * @param trueBranchInstruction first instruction from case branch
   */
  public PhpCaseConditionInstructionImpl(PsiElement caseArgument, PsiElement switchArgument, @NotNull PhpInstruction trueBranchInstruction) {
    super(caseArgument, switchArgument, true);
    myTrueBranchInstruction = trueBranchInstruction;
    trueBranchInstruction.getPredecessors().add(this);
  }

  @Override
  public final void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    super.replaceSuccessor(oldSuccessor, newSuccessor);
    // The base edges are replaced first. The comparison is by identity, so only the exact old
    // instance is swapped. Both methods are final, so no subclass can skip this sync.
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

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processCaseConditionInstruction(this);
  }
}
