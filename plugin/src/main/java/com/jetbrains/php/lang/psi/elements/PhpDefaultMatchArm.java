package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The default arm of a match expression.
 */
public interface PhpDefaultMatchArm extends PhpPsiElement {
  @NotNull List<PhpExpression> getConditions();

  @Nullable PhpExpression getBodyExpression();
}
