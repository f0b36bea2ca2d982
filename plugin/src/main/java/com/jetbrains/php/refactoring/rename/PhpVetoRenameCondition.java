/*
 * Vetoes renaming of closures: returns true only for a Function whose isClosure is true, and false
 * for all other elements, named functions included.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Function;

public class PhpVetoRenameCondition implements Condition<PsiElement> {

  @Override
  public boolean value(PsiElement element) {
    if (element instanceof Function && ((Function)element).isClosure()) {
      return true;
    }
    return false;
  }
}
