/*
 * Injects the language that the project's TemporaryPlacesRegistry records for a string host. After
 * a successful injection, the registry's injection support is registered on the host before the
 * base class applies its own flagging.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.jetbrains.php.injection.PhpInjectionUtil.InjectionResult;

import org.intellij.plugins.intelliLang.inject.InjectedLanguage;
import org.intellij.plugins.intelliLang.inject.InjectorUtils;
import org.intellij.plugins.intelliLang.inject.TemporaryPlacesRegistry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTemporaryInjector extends PhpInjectorBase {

  @Override
  protected void processInjectedResult(InjectionResult injectionResult, @NotNull PsiElement host) {
    TemporaryPlacesRegistry injectionRegistry = TemporaryPlacesRegistry.getInstance(host.getProject());
    // The language is looked up again from the host for this registration.
    InjectorUtils.registerSupport(injectionRegistry.getLanguageInjectionSupport(), false, host, getInjectedLanguage(host));
    super.processInjectedResult(injectionResult, host);
  }

  @Nullable
  @Override
  public Language doGetInjectedLanguage(@NotNull PsiElement host) {
    TemporaryPlacesRegistry injectionRegistry = TemporaryPlacesRegistry.getInstance(host.getProject());
    // Only valid injection hosts are looked up in the registry; anything else gets null.
    if (host instanceof PsiLanguageInjectionHost && ((PsiLanguageInjectionHost)host).isValidHost()) {
      final PsiFile containingFile = host.getContainingFile();
      final InjectedLanguage injectedLanguage = injectionRegistry.getLanguageFor((PsiLanguageInjectionHost)host, containingFile);
      // A host with no entry in the registry gets null, so nothing is injected.
      return injectedLanguage != null ? injectedLanguage.getLanguage() : null;
    }
    return null;
  }
}
