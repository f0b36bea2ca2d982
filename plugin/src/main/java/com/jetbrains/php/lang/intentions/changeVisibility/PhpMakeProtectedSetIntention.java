package com.jetbrains.php.lang.intentions.changeVisibility;

import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the write visibility of a property protected: "protected(set)".
 */
public class PhpMakeProtectedSetIntention extends PhpChangeSetVisibilityIntentionBase {
  @Override
  protected @NotNull PhpModifier.Access getTargetAccess() {
    return PhpModifier.Access.PROTECTED;
  }
}
