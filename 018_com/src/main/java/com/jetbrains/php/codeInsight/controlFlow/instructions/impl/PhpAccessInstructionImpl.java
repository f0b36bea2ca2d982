/*
 * Shared base for access instructions that fixes, at construction, the PSI element the access
 * belongs to and the access kind, which subclasses expose and print.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public abstract class PhpAccessInstructionImpl extends PhpLinearInstructionImpl implements PhpAccessInstruction {
  /**
   * Both fields are final and package-visible, so subclasses here can read them directly but never
   * reassign them.
   */
  @NotNull final PhpPsiElement myAnchor;
  @NotNull final Access myAccess;

  public PhpAccessInstructionImpl(@NotNull PhpPsiElement anchor, @NotNull Access access) {
    this.myAnchor = anchor;
    this.myAccess = access;
  }

  @Override
  @NotNull
  public PhpPsiElement getAnchor() {
    return myAnchor;
  }

  @NotNull
  public Access getAccess() {
    return myAccess;
  }
}
