/*
 * Represents one case test of a switch as a linear control-flow instruction. It holds the switch
 * argument, the case argument and which outcome, true or false, the flow takes after this
 * instruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;

public class PhpBaseCaseConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpCaseConditionInstruction {
  protected final PsiElement myCaseArgument;
  protected final PsiElement mySwitchArgument;
  protected final boolean myResult;

  public PhpBaseCaseConditionInstructionImpl(PsiElement caseArgument, PsiElement switchArgument, boolean result) {
    myCaseArgument = caseArgument;
    mySwitchArgument = switchArgument;
    myResult = result;
  }

  @Override
  public PsiElement getCaseArgument() {
    return myCaseArgument;
  }

  @Override
  public PsiElement getSwitchArgument() {
    return mySwitchArgument;
  }

  public boolean getResult() {
    return myResult;
  }

  @Override
  public final String toString() {
    // The text reads switch == case, so switch $x, case 1 and result true give CASE CONDITION
    // (true, $x == 1). A null side prints as null, and the method is final so subclasses keep this
    // format.
    return super.toString() + " CASE CONDITION (" + myResult + ", " +
           (mySwitchArgument != null ? mySwitchArgument.getText() : "null") + " == " +
           (myCaseArgument != null ? myCaseArgument.getText() : "null") + ")";
  }
}
