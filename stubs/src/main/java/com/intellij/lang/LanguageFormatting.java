// Stand-in for the IDE platform's LanguageFormatting: finds the formatting model builder of a language, as plug-ins
// register it under <lang.formatter> in their META-INF/plugin.xml.
package com.intellij.lang;

import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.psi.PsiElement;

public class LanguageFormatting extends LanguageExtension<FormattingModelBuilder> {
  public static final LanguageFormatting INSTANCE = new LanguageFormatting();

  private LanguageFormatting() {
    super("lang.formatter");
  }

  /** The builder for the language at the element. */
  public FormattingModelBuilder forContext(Language language, PsiElement context) {
    return forLanguage(language);
  }
}
