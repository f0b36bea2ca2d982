package com.jetbrains.php.blade.psi;

import com.intellij.psi.PsiLanguageInjectionHost;

import org.jetbrains.annotations.Nullable;

/**
 * Template text that users may inject a language into; it knows the section it stands in.
 */
public interface BladeInjectableText extends PsiLanguageInjectionHost {
  /** The name of the enclosing @section, or null outside any section. */
  @Nullable
  String getSectionName();
}
