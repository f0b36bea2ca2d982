/*
 * Marker PSI interface adding no methods to PhpPsiElement; its INSTANCEOF condition lets filtering
 * code pick out implementing elements.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

public interface PhpDocUrl extends PhpPsiElement {
  Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
    public boolean value(PsiElement e) {
      return e instanceof PhpDocUrl;
    }
  };
}
