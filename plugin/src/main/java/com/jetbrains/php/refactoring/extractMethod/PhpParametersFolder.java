package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import org.jetbrains.annotations.Nullable;

/**
 * Folds the parameters of an extracted method.
 */
public class PhpParametersFolder {
  /**
   * The parent of the element, past any parentheses that wrap it: for "(($f))" the parent of the
   * outer pair.
   */
  public static @Nullable PsiElement getParentSkipParentheses(@Nullable PsiElement element) {
    PsiElement parent = element == null ? null : element.getParent();
    while (parent instanceof ParenthesizedExpression) {
      parent = parent.getParent();
    }
    return parent;
  }
}
