/*
 * Marks do-while loops, with an INSTANCEOF condition for picking them out in element searches.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * A do ... while loop.
 */
public interface DoWhile extends ControlStatement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof DoWhile;
}
