// Stand-in for the IntelliLang plugin's AbstractLanguageInjectionSupport: a language injection support with defaults.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.psi.PsiLanguageInjectionHost;

public abstract class AbstractLanguageInjectionSupport extends LanguageInjectionSupport {
  @Override
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    return false;
  }

  @Override
  public boolean useDefaultInjector(PsiLanguageInjectionHost host) {
    return false;
  }
}
