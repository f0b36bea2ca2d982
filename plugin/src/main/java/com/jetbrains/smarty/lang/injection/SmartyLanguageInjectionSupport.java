/*
 * Plugs Smarty into IntelliLang language injection under the id "smarty", supplying SmartyPatterns
 * as its pattern class and using the default injector, but only for injection hosts that are
 * Smarty tags.
 */
package com.jetbrains.smarty.lang.injection;

import com.intellij.psi.PsiLanguageInjectionHost;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.jetbrains.annotations.NotNull;

public class SmartyLanguageInjectionSupport extends AbstractLanguageInjectionSupport {
  public static final String ID = "smarty";

  @NotNull
  public String getId() {
    return ID;
  }

  @NotNull
  public Class[] getPatternClasses() {
    return new Class[]{SmartyPatterns.class};
  }

  public boolean useDefaultInjector(PsiLanguageInjectionHost host) {
    return true;
  }

  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    return host instanceof SmartyTag;
  }
}
