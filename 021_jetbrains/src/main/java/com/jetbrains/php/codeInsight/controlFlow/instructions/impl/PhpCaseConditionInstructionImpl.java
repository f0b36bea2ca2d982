/*
 * Represents a switch case test that jumps to the case body when the switch argument equals the
 * case argument, and otherwise falls through to its normal successor. The true-branch target is a
 * second successor; the constructor links it back as a predecessor, and replaceSuccessor keeps it
 * in step.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCaseConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpCaseConditionInstruction {
  /**
   * Not final because replaceSuccessor can retarget it, including to null.
   */
  private PhpInstruction myTrueBranchInstruction;
  private final PsiElement myCaseArgument;
  private final PsiElement mySwitchArgument;

  public PhpCaseConditionInstructionImpl(PsiElement caseArgument, PsiElement switchArgument, @NotNull PhpInstruction trueBranchInstruction) {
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

  public final void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor) {
    super.replaceSuccessor(oldSuccessor, newSuccessor);
    // Compares by identity, so only the exact replaced instruction is swapped; a null newSuccessor
    // drops the true branch from appendSuccessors.
    if (myTrueBranchInstruction == oldSuccessor) {
      myTrueBranchInstruction = newSuccessor;
    }
  }

  public final void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
    super.appendSuccessors(instructions);
    if (myTrueBranchInstruction != null){
      instructions.add(myTrueBranchInstruction);
    }
  }

  /**
   * With a true branch whose num() is 7, switch text $x and case text 1, the output ends with
   * (J:7) (Condition: $x == 1).
   */
  public final String toString() {
    // The true branch is null if it was replaced with null.
    return super.toString() + " (J:" + (myTrueBranchInstruction != null ? myTrueBranchInstruction.num() : "null") + ")" + " (Condition: " +
           (mySwitchArgument != null ? mySwitchArgument.getText() : "null") +
           " == " +
           (myCaseArgument != null ? myCaseArgument.getText() : "null") +
           ")";
  }
}
