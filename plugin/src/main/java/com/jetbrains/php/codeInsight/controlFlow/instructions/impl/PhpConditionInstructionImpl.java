/*
 * Records one outcome of a branch condition: the condition element, taken from the inherited
 * anchor, and the boolean value this path assumes. Paired instructions for the two outcomes point
 * to each other through the inverse link. isUnreachable marks paths that contradict a literal
 * condition. An optional right operand of a short-circuit expression can be attached through its
 * setter.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpConditionInstruction, PhpInstructionWithInversedEx {
  private final boolean myResult;
  private PhpInstructionWithInversedEx myInverseInstruction;
  /**
   * Null unless setShortCircuitRightOperand has been called.
   */
  private PsiElement myShortCircuitRightOperand;

  public PhpConditionInstructionImpl(@Nullable PsiElement condition, boolean result) {
    super(condition);
    myResult = result;
  }

  @Nullable
  public PsiElement getCondition() {
    // The anchor may be null, so the condition is optional.
    return myAnchor;
  }

  public boolean getResult() {
    return myResult;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processConditionInstruction(this);
  }

  @Nullable
  @Override
  public PsiElement getAnchor() {
    return getCondition();
  }

  public String toString() {
    return super.toString() + " CONDITION (" + myResult + ", " + getConditionPresentation() + ")";
  }

  @NotNull
  protected String getConditionPresentation() {
    // Falls back to "null" when there is no condition; subclasses can override this to change the
    // rendering.
    return myAnchor != null ? myAnchor.getText() : "null";
  }

  @Override
  public void setInverseInstruction(PhpInstructionWithInversedEx instruction) {
    myInverseInstruction = instruction;
  }

  @Override
  public PhpInstructionWithInversedEx getInverseInstruction() {
    return myInverseInstruction;
  }

  public void setShortCircuitRightOperand(PsiElement operand) {
    myShortCircuitRightOperand = operand;
  }

  public PsiElement getShortCircuitRightOperand() {
    return myShortCircuitRightOperand;
  }

  // A literal true or the number 1
  private static boolean effectivelyTrue(PsiElement e) {
    // && binds tighter than ||, so the number check needs both the NUMBER type and the exact text
    // "1"; a literal such as 01 does not count.
    return PhpLangUtil.isTrue(e) || PhpPsiUtil.isOfType(e, PhpElementTypes.NUMBER) && PhpPsiUtil.getLiteralText(e).equals("1");
  }

  /**
   * A path is unreachable when it assumes the opposite of a literal condition.
   */
  public boolean isUnreachable() {
    PsiElement condition = getCondition();
    // For example, if (false) on its true path, or while (1) on its false path, returns true; any
    // non-literal condition returns false.
    return  (getResult() && PhpLangUtil.isFalse(condition)) ||
            (!getResult() && effectivelyTrue(condition));
  }
}
