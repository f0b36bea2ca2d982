// Stand-in for the IDE platform's ReferenceProvidersRegistry: the references that registered providers give an element (none here).
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public class ReferenceProvidersRegistry {
  public static PsiReference @NotNull [] getReferencesFromProviders(@NotNull PsiElement context) {
    return PsiReference.EMPTY_ARRAY;
  }
}
