package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element with a list of arguments: a call or a new expression.
 */
public interface ParameterListOwner extends PhpPsiElement {
  @Nullable ParameterList getParameterList();

  PsiElement @NotNull [] getParameters();

  /**
   * The argument at the given index, or null.
   */
  @Nullable PsiElement getParameter(int index);
}
