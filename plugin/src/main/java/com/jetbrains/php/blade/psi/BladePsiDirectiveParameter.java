package com.jetbrains.php.blade.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

public interface BladePsiDirectiveParameter extends PsiElement {
  /**
   * May be null.
   */
  @Nullable
  IElementType getDirectiveElementType();

  /**
   * The text between the parentheses, or null when there is none.
   */
  @Nullable
  String getParameterText();
}
