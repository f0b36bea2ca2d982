package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;

/**
 * The test of one case of a switch or match.
 */
public interface PhpCaseConditionInstruction extends PhpInstruction {
  PsiElement getCaseArgument();

  PsiElement getSwitchArgument();

  /**
   * Whether the case matches on the branch that follows; a plain case host, which leads to both
   * branches, answers true.
   */
  default boolean getResult() {
    return true;
  }
}
