/*
 * Gives the plain name of a named PHP element as its long name in usage views; for every other
 * element or location it returns null, which leaves the description to other providers.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.psi.ElementDescriptionLocation;
import com.intellij.psi.ElementDescriptionProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.usageView.UsageViewLongNameLocation;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpElementDescriptionProvider implements ElementDescriptionProvider {
  public String getElementDescription(@NotNull PsiElement element, @NotNull ElementDescriptionLocation location) {
    if (location instanceof UsageViewLongNameLocation && element instanceof PsiNamedElement && element instanceof PhpPsiElement) {
      return ((PsiNamedElement)element).getName();
    }
    return null;
  }
}
