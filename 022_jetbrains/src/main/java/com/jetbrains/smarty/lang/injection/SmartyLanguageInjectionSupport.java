/*
 * Registers an injection support under the id "smarty" for SmartyTag hosts only. It uses the
 * default injector and offers SmartyPatterns as its pattern class.
 */
package com.jetbrains.smarty.lang.injection;

import com.intellij.psi.PsiLanguageInjectionHost;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.jetbrains.annotations.NotNull;

public class SmartyLanguageInjectionSupport extends AbstractLanguageInjectionSupport {

  /**
   * Returned by getId.
   */
  public static final String ID = "smarty";

  @Override
  public boolean useDefaultInjector(PsiLanguageInjectionHost host) {
    return true;
  }

  @NotNull
  @Override
  public Class[] getPatternClasses() {
    return new Class[] {SmartyPatterns.class};
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    // Every other kind of host is rejected, so injections made through this support only reach
    // Smarty tags.
    return host instanceof SmartyTag;
  }
}
