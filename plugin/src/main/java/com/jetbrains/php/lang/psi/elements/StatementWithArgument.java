package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A statement with one argument, such as return, throw, break or switch.
 */
public interface StatementWithArgument extends Statement {
  @Nullable PsiElement getArgument();
}
