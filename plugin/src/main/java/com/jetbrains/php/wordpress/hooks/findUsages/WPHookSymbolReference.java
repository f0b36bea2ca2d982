package com.jetbrains.php.wordpress.hooks.findUsages;

import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

/**
 * The reference from a hook name where the hook is run to the hook: the whole string literal
 * refers to the hook symbol built from it.
 */
public final class WPHookSymbolReference implements PsiSymbolReference {
  private final WPHookSymbol mySymbol;

  public WPHookSymbolReference(@NotNull WPHookSymbol symbol) {
    mySymbol = symbol;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return mySymbol.getElement();
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    StringLiteralExpression element = mySymbol.getElement();
    return TextRange.create(0, element.getTextLength());
  }

  @Override
  public @NotNull Collection<? extends Symbol> resolveReference() {
    return Collections.singletonList(mySymbol);
  }
}
