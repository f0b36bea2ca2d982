/*
 * Marks declare(...) statements, with an INSTANCEOF condition for picking them out in element
 * searches.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * A declare(...) statement.
 */
public interface Declare extends Statement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Declare;
}
