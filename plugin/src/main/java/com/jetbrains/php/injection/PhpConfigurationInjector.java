/*
 * Injects languages chosen by IntelliLang rules configured for PHP into valid injection hosts,
 * unless the element's doc comment names a language with @lang. doGetInjectedLanguage finds the
 * first configured rule that accepts the element. getLanguagesToInject calls registerInjection and
 * flags the injected file when its text holds placeholders.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;

import org.intellij.plugins.intelliLang.Configuration;
import org.intellij.plugins.intelliLang.inject.InjectedLanguage;
import org.intellij.plugins.intelliLang.inject.InjectorUtils;
import org.intellij.plugins.intelliLang.inject.LanguageInjectionSupport;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes injection configuration.
 */
public class PhpConfigurationInjector extends PhpInjectorBase {

  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
    final PhpInjectionUtil.InjectionResult injectionResult = registerInjection(registrar, context);
    // A non-strict result means a variable inside the literal was replaced by placeholder text, so
    // the injected file gets the FRANKENSTEIN_INJECTION flag marking it as pieced together.
    if (!injectionResult.isStrict()) {
      InjectorUtils.putInjectedFileUserData(context, getInjectedLanguage(context), InjectedLanguageUtil.FRANKENSTEIN_INJECTION, Boolean.TRUE);
    }
  }

  @Override
  public @Nullable Language doGetInjectedLanguage(@NotNull PsiElement context) {
    if (context instanceof PsiLanguageInjectionHost && ((PsiLanguageInjectionHost)context).isValidHost()) {
      PhpDocComment injectionContext = getDocComment(context);
      // Any @lang tag on the doc comment makes this injector return null, so configured rules
      // never apply to such an element.
      if (injectionContext != null && injectionContext.getTagElementsByName("@lang").length > 0) {
        return null;
      }

      // Only PHP injection supports are consulted, and within them the first configured injection
      // accepting the element, in configuration order, decides the language.
      for (LanguageInjectionSupport support : InjectorUtils.getActiveInjectionSupports()) {
        if (support instanceof PhpLanguageInjectionSupport) {
          final Configuration configuration = Configuration.getInstance();
          for (BaseInjection injection : configuration.getInjections(support.getId())) {
            if (injection.acceptsPsiElement(context)) {
              return InjectedLanguage.findLanguageById(injection.getInjectedLanguageId());
            }
          }
        }
      }
    }

    return null;
  }

}
