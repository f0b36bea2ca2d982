// Stand-in for the IntelliLang plugin's LanguageInjectionSupport: a language's part in user-configured injections.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;

public abstract class LanguageInjectionSupport {
  public abstract @NotNull String getId();

  public abstract Class @NotNull [] getPatternClasses();

  public abstract boolean isApplicableTo(PsiLanguageInjectionHost host);

  public abstract boolean useDefaultInjector(PsiLanguageInjectionHost host);
}
