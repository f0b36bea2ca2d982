package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Shared base for instructions that touch a PSI element with a given access kind; both values are
 * fixed at construction.
 */
public abstract class PhpAccessInstructionImpl extends PhpLinearInstructionImpl implements PhpAccessInstruction {
  @NotNull final PhpPsiElement myAnchor;
  @NotNull final Access myAccess;

  /**
   * The anchor is the PSI element whose access this instruction records and is returned unchanged
   * by getAnchor.
   */
  public PhpAccessInstructionImpl(@NotNull PhpPsiElement anchor, @NotNull Access access) {
    myAnchor = anchor;
    myAccess = access;
  }

  @NotNull
  @Override
  public PhpPsiElement getAnchor() {
    return myAnchor;
  }

  @NotNull
  public Access getAccess() {
    return myAccess;
  }

  /**
   * Whether the access passes the variable to a call, where it may be bound by reference, or is
   * a read by reference.
   */
  public boolean isReadOrReadRefAccessLocalAware() {
    return myAccess instanceof ReadOrReadRefAccess || myAccess.isReadRef();
  }
}
