/*
 * Declares a match arm: the conditions written before => and the result after it.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * One arm of a match expression.
 */
public interface PhpMatchArm extends PhpPsiElement {
  @NotNull List<PhpExpression> getConditions();

  /**
   * The result expression; null when none is written.
   */
  @Nullable PhpExpression getBodyExpression();
}
