package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;

/**
 * The host where a loop's body and its exit fork.
 */
public class PhpLoopHostInstructionImpl extends PhpHostInstructionImpl {
  public PhpLoopHostInstructionImpl(PsiElement anchor) {
    myAnchor = anchor;
  }

  @Override
  public String toString() {
    return super.toString() + " LOOP";
  }
}
