package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;

/**
 * The creation of a closure from a first-class callable: foo(...).
 */
public class PhpFirstClassCallableInstructionImpl extends PhpLinearInstructionImpl {
  public PhpFirstClassCallableInstructionImpl(PsiElement reference) {
    super(reference);
  }

  @Override
  public String toString() {
    return super.toString() + " FIRST CLASS CALLABLE";
  }
}
