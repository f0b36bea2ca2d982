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
  default @Nullable PsiElement getParameter(int index) {
    PsiElement[] parameters = getParameters();
    return index >= 0 && index < parameters.length ? parameters[index] : null;
  }

  /**
   * The argument passed by the given name, or else the one at the given index, or null.
   */
  default @Nullable PsiElement getParameter(@NotNull String name, int index) {
    ParameterList list = getParameterList();
    return list == null ? null : list.getParameter(name, index);
  }
}
