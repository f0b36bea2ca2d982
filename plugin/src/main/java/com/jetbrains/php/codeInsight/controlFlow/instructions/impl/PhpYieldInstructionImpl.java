package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpYieldInstructionImpl extends PhpInstructionWithArgument implements PhpYieldInstruction {
  private final PsiElement myValue;

  /**
   * The key fills the inherited argument slot and the value is stored separately; a missing key or
   * value is simply left out of toString. The anchor is the yield's first operand (its key, else its
   * value), the element PhpYield.getArgument gives.
   */
  public PhpYieldInstructionImpl(@Nullable PsiElement key, PsiElement value) {
    super(key);
    myValue = value;
    myAnchor = key != null ? key : value;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processYieldInstruction(this);
  }

  @Override
  public String toString() {
    PsiElement argument = getArgument();
    return super.toString() + "    YIELD" + notNullText(argument) + notNullText(myValue);
  }

  private static @NotNull String notNullText(@Nullable PsiElement argument) {
    // The leading space is added only when there is text, so a bare yield prints just "YIELD".
    return argument != null ? " " + argument.getText() : "";
  }

  public PsiElement getValue() {
    return myValue;
  }
}
