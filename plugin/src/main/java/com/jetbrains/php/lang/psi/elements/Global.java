package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A global statement that brings global variables into a function.
 */
public interface Global extends Statement {
  Variable @NotNull [] getVariables();

  Condition<PsiElement> INSTANCEOF = element -> element instanceof Global;
}
