// Stand-in for the IDE platform's PsiLanguageInjectionHost: an element (such as a string literal) that may hold code of another language.
package com.intellij.psi;

public interface PsiLanguageInjectionHost extends PsiElement {
  boolean isValidHost();

  PsiLanguageInjectionHost updateText(String text);

  LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper();
}
