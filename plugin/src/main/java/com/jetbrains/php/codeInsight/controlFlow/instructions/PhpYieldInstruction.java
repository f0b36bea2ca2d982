package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A yield expression.
 */
public interface PhpYieldInstruction extends PhpInstruction {
  /**
   * The key of a yield key => value, else the yielded value.
   */
  @Nullable
  PsiElement getArgument();

  PsiElement getValue();
}
