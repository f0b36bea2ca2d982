package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PHP 8 attribute: #[Name(arguments)].
 */
public interface PhpAttribute extends PhpPsiElement {
  @Nullable String getFQN();

  @Nullable ClassReference getClassReference();

  @Nullable ParameterList getParameterList();

  /**
   * The declaration the attribute is attached to.
   */
  @Nullable PhpAttributesOwner getOwner();

  /**
   * The arguments of the attribute.
   */
  PsiElement @NotNull [] getParameters();

  @Nullable PsiElement getParameter(int index);
}
