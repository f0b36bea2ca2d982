// Stand-in for the IDE platform's PsiSymbolDeclaration: where in a PSI element a symbol is declared.
package com.intellij.model.psi;

import com.intellij.model.Symbol;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiSymbolDeclaration {
  @NotNull PsiElement getDeclaringElement();

  @NotNull TextRange getRangeInDeclaringElement();

  @NotNull Symbol getSymbol();
}
