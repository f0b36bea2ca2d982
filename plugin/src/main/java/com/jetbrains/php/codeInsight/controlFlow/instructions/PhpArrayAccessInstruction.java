package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * Access to an element of an array held in a variable.
 */
public interface PhpArrayAccessInstruction extends PhpAccessInstruction {
  /**
   * Name of the array variable, or null where the array is not a plain variable.
   */
  @Nullable
  CharSequence getVariableName();

  @Nullable
  PsiElement getKey();
}
