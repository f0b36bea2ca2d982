/*
 * Records a switch-case comparison as a linear graph step that holds the case expression, the
 * switch subject and the boolean outcome this path assumes. It also stores a link to the
 * instruction for the opposite outcome, set after construction through setInverseInstruction.
 * Visitors reach it through processCaseConditionInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpBaseCaseConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpCaseConditionInstruction, PhpInstructionWithInversedEx {
  protected final PsiElement myCaseArgument;
  protected final PsiElement mySwitchArgument;
  /**
   * True on the path where the case matched and false on the path where it did not.
   */
  protected final boolean myResult;

  /**
   * Null until setInverseInstruction is called, so readers must allow for that.
   */
  private PhpInstructionWithInversedEx myInverseInstruction;

  public PhpBaseCaseConditionInstructionImpl(PsiElement caseArgument, PsiElement switchArgument, boolean result) {
    // The case expression also serves as the anchor element.
    super(caseArgument);
    myCaseArgument = caseArgument;
    mySwitchArgument = switchArgument;
    myResult = result;
  }

  public PsiElement getCaseArgument () {
    return myCaseArgument;
  }

  public PsiElement getSwitchArgument () {
    return mySwitchArgument;
  }

  public boolean getResult() {
    return myResult;
  }

  @Override
  public final String toString() {
    // For example, case 1 in switch ($x) on the matching path renders as " CASE CONDITION (true,
    // $x == 1)"; a missing element prints "null".
    return super.toString() + " CASE CONDITION (" + myResult + ", " +
           (mySwitchArgument != null ? mySwitchArgument.getText() : "null") + " == " + (myCaseArgument != null ? myCaseArgument.getText() : "null") +
           ")";
  }

  @Override
  public void setInverseInstruction(PhpInstructionWithInversedEx instruction) {
    myInverseInstruction = instruction;
  }

  @Override
  public PhpInstructionWithInversedEx getInverseInstruction() {
    return myInverseInstruction;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processCaseConditionInstruction(this);
  }
}
