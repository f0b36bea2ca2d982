/*
 * A statement that exposes the PSI elements it contains as an array.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;

public interface GroupStatement extends Statement {
    public PsiElement [] getStatements();
}
