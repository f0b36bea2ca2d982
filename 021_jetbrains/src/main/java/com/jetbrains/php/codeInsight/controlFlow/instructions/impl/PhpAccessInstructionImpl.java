/*
 * Base for access instructions that fixes the PSI anchor and the access kind once in the
 * constructor; both are final and non-null by contract. The constant and variable instructions
 * extend it and add their own name.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public abstract class PhpAccessInstructionImpl extends PhpLinearInstructionImpl implements PhpAccessInstruction {
  @NotNull
  final PhpPsiElement myAnchor;
  @NotNull final Access myAccess;

  public PhpAccessInstructionImpl(@NotNull PhpPsiElement anchor,
                                  @NotNull Access access) {
    myAnchor = anchor;
    myAccess = access;
  }

  @NotNull
  public PhpPsiElement getAnchor() {
    return myAnchor;
  }

  @NotNull
  public Access getAccess() {
    return myAccess;
  }
}
