/*
 * Declares the template language for Smarty config files as one shared instance.
 */
package com.jetbrains.smarty;

import com.intellij.lang.Language;
import com.intellij.psi.templateLanguages.TemplateLanguage;

/**
 * Smarty config files
 */
public class SmartyConfigLanguage extends Language implements TemplateLanguage {

  @SuppressWarnings({"InstanceVariableNamingConvention"})
  public static final SmartyConfigLanguage INSTANCE = new SmartyConfigLanguage();

  private SmartyConfigLanguage() {
    // This is the language ID, and because the constructor is private it runs only once, for
    // INSTANCE.
    super("SmartyConfig");
  }
}
