package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * One part of a string expression: a literal or an expression whose value is spliced in.
 */
public class PhpStringPartDescriptor {
  private final @NotNull PsiElement myElement;

  public PhpStringPartDescriptor(@NotNull PsiElement element) {
    myElement = element;
  }

  public @NotNull PsiElement getElement() {
    return myElement;
  }
}
