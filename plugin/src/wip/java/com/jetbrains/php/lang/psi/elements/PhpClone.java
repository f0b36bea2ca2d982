package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A clone expression.
 */
public interface PhpClone extends PhpExpression {
  @Nullable PsiElement getArgument();
}
