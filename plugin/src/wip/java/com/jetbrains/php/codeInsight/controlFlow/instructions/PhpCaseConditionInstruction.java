package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;

/**
 * The test of one case of a switch or match.
 */
public interface PhpCaseConditionInstruction extends PhpInstruction {
  PsiElement getCaseArgument();

  PsiElement getSwitchArgument();
}
