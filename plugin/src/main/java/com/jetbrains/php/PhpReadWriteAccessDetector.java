/*
 * Reports to the platform's read/write access highlighting how PHP elements are used: only
 * RWAccess elements qualify, and each reference is reduced to its element and judged by
 * isDeclarationWriteAccess, so anything not judged a write counts as a read.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Variable;

public class PhpReadWriteAccessDetector extends ReadWriteAccessDetector {
  @Override
  public boolean isReadWriteAccessible(PsiElement element) {
    return element instanceof RWAccess;
  }

  @Override
  public boolean isDeclarationWriteAccess(PsiElement element) {
    // A variable directly under a global statement counts as a read even when it reports write
    // access.
    return element instanceof RWAccess &&
           ((RWAccess)element).isWriteAccess() &&
           (!(element instanceof Variable) || !(element.getParent() instanceof Global));
  }

  @Override
  public Access getReferenceAccess(PsiElement referencedElement, PsiReference reference) {
    return getExpressionAccess(reference.getElement());
  }

  @Override
  public Access getExpressionAccess(PsiElement expression) {
    return isDeclarationWriteAccess(expression) ? Access.Write : Access.Read;
  }
}
