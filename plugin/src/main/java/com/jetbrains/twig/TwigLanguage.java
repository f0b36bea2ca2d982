package com.jetbrains.twig;

import com.intellij.lang.Language;
import com.intellij.psi.templateLanguages.TemplateLanguage;

/**
 * The Twig template language; the text between Twig's tags is in the file's template data language.
 */
public class TwigLanguage extends Language implements TemplateLanguage {
  public static final TwigLanguage INSTANCE = new TwigLanguage();

  private TwigLanguage() {
    super("Twig");
  }
}
