package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpHostInstructionImpl;

/**
 * The host before a foreach loop's first pass, where the flow forks into the body (the array has
 * elements) and past the loop.
 */
public class PhpForeachStartHostInstructionImpl extends PhpHostInstructionImpl {
  private final PsiElement myArray;

  public PhpForeachStartHostInstructionImpl(PsiElement array) {
    myArray = array;
  }

  public PsiElement getArray() {
    return myArray;
  }
}
