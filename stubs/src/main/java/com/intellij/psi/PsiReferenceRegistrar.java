// Stand-in for the IDE platform's PsiReferenceRegistrar: where reference providers are registered by pattern.
package com.intellij.psi;

import com.intellij.patterns.ElementPattern;
import org.jetbrains.annotations.NotNull;

public abstract class PsiReferenceRegistrar {
  public abstract <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern,
                                                                        @NotNull PsiReferenceProvider provider);
}
