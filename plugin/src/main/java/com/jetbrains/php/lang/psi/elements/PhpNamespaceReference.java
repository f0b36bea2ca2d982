/*
 * Reference to a namespace giving its full name; PhpUseList uses it for the common prefix of a
 * group use.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
public interface PhpNamespaceReference extends PhpPsiElement {
    public String getFullName();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpNamespaceReference;
}
