/*
 * Branch point for one switch case that pairs the case argument with the switch argument and adds
 * a jump to a true-branch instruction on top of the base class's successors. The constructor
 * registers itself among that instruction's predecessors. replaceSuccessor keeps the jump in step
 * when the graph is rewired, and appendSuccessors reports it.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCaseConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpCaseConditionInstruction {

  private final PsiElement myCaseArgument;

  private final PsiElement mySwitchArgument;

  /**
   * Not final, because replaceSuccessor may redirect it or set it to null, after which the jump
   * edge is left out of the successors.
   */
  private PhpInstruction myTrueBranchInstruction;

  public PhpCaseConditionInstructionImpl(PsiElement caseArgument,
                                         PsiElement switchArgument,
                                         @NotNull PhpInstruction trueBranchInstruction) {
    myTrueBranchInstruction = trueBranchInstruction;
    trueBranchInstruction.getPredecessors().add(this);
    myCaseArgument = caseArgument;
    mySwitchArgument = switchArgument;
  }

  public PsiElement getCaseArgument() {
    return myCaseArgument;
  }

  public PsiElement getSwitchArgument() {
    return mySwitchArgument;
  }

  @Override
  public final void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    super.replaceSuccessor(oldSuccessor, newSuccessor);
    // The comparison is by identity, so a single call updates the jump as well as whatever
    // successors the base class tracks.
    if (myTrueBranchInstruction == oldSuccessor) {
      myTrueBranchInstruction = newSuccessor;
    }
  }

  @Override
  public final void appendSuccessors(@NotNull Collection<PhpInstruction> successors) {
    super.appendSuccessors(successors);
    if (null != myTrueBranchInstruction) {
      successors.add(myTrueBranchInstruction);
    }
  }

  /**
   * With a true branch numbered 5, switch text $x and case text 1, the text ends with " (J:5)
   * (Condition: $x == 1)".
   */
  @Override
  public final String toString() {
    // The true branch and either argument may be null, and a null one prints as "null".
    return super.toString() + " (J:" + (null != myTrueBranchInstruction ? myTrueBranchInstruction.num() : "null") + ") " +
        "(Condition: " + (null != mySwitchArgument ? mySwitchArgument.getText() : "null") +
        " == " + (null != myCaseArgument ? myCaseArgument.getText() : "null") + ")";
  }
}
