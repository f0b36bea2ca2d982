/*
 * Specialises Constant with no added methods; this INSTANCEOF matches only this subtype, not every
 * Constant.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

public interface PhpDefine extends Constant {
  Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
    public boolean value(PsiElement e) {
      return e instanceof PhpDefine;
    }
  };
}
