package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * One branch of a condition: the flow after it runs when the condition has the given result.
 */
public interface PhpConditionInstruction extends PhpInstruction {
  @Nullable
  PsiElement getCondition();

  /**
   * The value the condition has on the branch that follows this instruction.
   */
  boolean getResult();
}
