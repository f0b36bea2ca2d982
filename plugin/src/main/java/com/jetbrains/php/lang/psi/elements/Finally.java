package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * A finally clause of a try statement.
 */
public interface Finally extends ControlStatement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Finally;
}
