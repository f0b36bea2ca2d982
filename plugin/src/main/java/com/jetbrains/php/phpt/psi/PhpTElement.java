/*
 * Common PSI supertype for PHPT elements; it adds nothing to PsiElement.
 */
package com.jetbrains.php.phpt.psi;

import com.intellij.psi.PsiElement;

public interface PhpTElement extends PsiElement {

}
