// Stand-in for the language-injection plug-in's AbstractLanguageInjectionSupport: lets users inject languages into a host kind.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.psi.PsiLanguageInjectionHost;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractLanguageInjectionSupport {
  public abstract @NotNull String getId();

  public abstract Class<?> @NotNull [] getPatternClasses();

  public boolean useDefaultInjector(PsiLanguageInjectionHost host) {
    return false;
  }

  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    return false;
  }
}
