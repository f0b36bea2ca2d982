/*
 * Declares a match expression: the subject, the list of arms and the optional default arm.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A match expression (PHP 8).
 */
public interface PhpMatchExpression extends PhpExpression {
  /**
   * The subject inside match(...); null when it is absent.
   */
  @Nullable PhpExpression getArgument();

  @NotNull List<PhpMatchArm> getMatchArms();

  /**
   * Null when the match has no default arm.
   */
  @Nullable PhpDefaultMatchArm getDefaultMatchArm();
}
