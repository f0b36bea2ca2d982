package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;

/**
 * The implicit null test of a null-safe dereference ($a?->b): the branch where the object is
 * (result false: not) null.
 */
public class PhpNullSafeDerefConditionInstructionImpl extends PhpConditionInstructionImpl {
  public PhpNullSafeDerefConditionInstructionImpl(PsiElement condition, boolean result) {
    super(condition, result);
  }
}
