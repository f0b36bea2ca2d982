/*
 * Registers Blade with IntelliLang under the id "blade". It exposes BladePatterns for injection
 * patterns, applies only to BladeInjectableText hosts, and leaves the injecting to the default
 * injector.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeInjectableText;

import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.jetbrains.annotations.NotNull;

public final class BladeLanguageInjectionSupport extends AbstractLanguageInjectionSupport implements DumbAware {
  @Override
  public @NotNull String getId() {
    return "blade";
  }

  @Override
  public Class<?> @NotNull [] getPatternClasses() {
    // The static methods of these classes, such as bladeSection, become usable in injection
    // patterns.
    return new Class[] { BladePatterns.class };
  }

  @Override
  public boolean useDefaultInjector(PsiLanguageInjectionHost host) {
    return true;
  }

  @Override
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    return host instanceof BladeInjectableText;
  }
}
