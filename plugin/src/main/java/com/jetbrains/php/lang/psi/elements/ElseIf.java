/*
 * Marks elseif branches, with an INSTANCEOF condition for picking them out in element searches.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * An elseif branch.
 */
public interface ElseIf extends ControlStatement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ElseIf;
}
