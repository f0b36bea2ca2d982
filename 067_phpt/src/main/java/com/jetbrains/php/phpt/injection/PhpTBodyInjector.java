/*
 * Injects a language into the body of each injected section of a PHPT file: PHP when the section's
 * name element is a PHP section name, and INI for every other section. The platform reads
 * elementsToInjectIn to learn which host elements to visit, then calls getLanguagesToInject for
 * each one, which registers the whole body text as a single injection place.
 */
package com.jetbrains.php.phpt.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.phpt.psi.PhpTInjectedBody;
import com.jetbrains.php.phpt.psi.PhpTInjectedSection;
import com.jetbrains.php.phpt.psi.PhpTPhpSectionName;

import ini4idea.IniLanguage;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpTBodyInjector implements MultiHostInjector {

  private static final List<Class<? extends PsiElement>> INJECTION_CONTEXT =
    Collections.singletonList(PhpTInjectedSection.class);

  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar,
                                   @NotNull PsiElement context) {
    // Only injected sections are handled; any other context passed in gets no injection.
    if (context instanceof PhpTInjectedSection) {
      PhpTInjectedSection section = (PhpTInjectedSection) context;
      PhpTInjectedBody body = section.getInjectedBody();

      Language language = detectLanguageByContext(section);

      // startInjecting, addPlace and doneInjecting must run in this order; the range 0..body
      // length covers the entire body with no prefix or suffix.
      registrar.startInjecting(language);
      //noinspection ConstantConditions
      registrar.addPlace(null, null, body, TextRange.create(0, body.getTextLength()));
      registrar.doneInjecting();
    }
  }

  @NotNull
  @Override
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return INJECTION_CONTEXT;
  }

  @NotNull
  private static Language detectLanguageByContext(@NotNull PhpTInjectedSection context) {
    // The PHP instance meant for injection is used here, not the plain PHP language.
    return context.getInjectedSectionName() instanceof PhpTPhpSectionName ?
           PhpLanguage.INJECTABLE_INSTANCE : IniLanguage.INSTANCE;
  }
}
