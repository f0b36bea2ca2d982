// Stand-in for the IDE platform's PsiSymbolReference: a part of an element that refers to symbols.
package com.intellij.model.psi;

import com.intellij.model.Symbol;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface PsiSymbolReference {
  @NotNull PsiElement getElement();

  @NotNull TextRange getRangeInElement();

  @NotNull Collection<? extends Symbol> resolveReference();
}
