/*
 * Base statement type; INSTANCEOF also matches subtypes such as GroupStatement.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
public interface Statement extends PhpPsiElement {

    Condition<PsiElement> INSTANCEOF = element -> element instanceof Statement;
}
