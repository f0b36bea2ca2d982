/*
 * Fixes this subclass's target access to PRIVATE by overriding getTargetAccess; the change itself
 * is inherited.
 */
package com.jetbrains.php.lang.intentions.changeVisibility;

import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Makes a class member private.
 */
public class PhpMakePrivateIntention extends PhpChangeVisibilityIntentionBase {
  @Override
  protected @NotNull PhpModifier.Access getTargetAccess() {
    return PhpModifier.Access.PRIVATE;
  }
}
