// Stand-in for the IDE platform's LanguageFormatting: finds the formatting model builder of a language.
package com.intellij.lang;

import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.psi.PsiElement;

public class LanguageFormatting {
  public static final LanguageFormatting INSTANCE = new LanguageFormatting();

  /** The builder for the language at the element; no builders are registered with this stand-in, so none. */
  public FormattingModelBuilder forContext(Language language, PsiElement context) {
    return null;
  }
}
