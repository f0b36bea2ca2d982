/*
 * Injects another language into the body of each PHPT injected section. A section whose name
 * element is a PHP section name gets injectable PHP, and any other injected section gets INI. The
 * whole body text becomes one injection place with no prefix or suffix, so offsets inside the
 * injected code line up with the body.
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
  /**
   * The platform calls getLanguagesToInject only for elements of the classes listed here.
   */
  private static final List<Class<? extends PsiElement>> INJECTION_CONTEXT = Collections.singletonList(PhpTInjectedSection.class);

  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
    // This check still guards the cast in case any other element reaches this method.
    if (context instanceof PhpTInjectedSection) {
      final PhpTInjectedSection section = (PhpTInjectedSection)context;
      final PhpTInjectedBody body = section.getInjectedBody();
      final Language lang = detectLanguageByContext(section);
      registrar.startInjecting(lang);
      // The range is relative to the body element and spans all of it, from 0 to the body's text
      // length.
      registrar.addPlace(null, null, body, TextRange.create(0, body.getTextLength()));
      registrar.doneInjecting();
    }
  }

  @NotNull
  private static Language detectLanguageByContext(@NotNull PhpTInjectedSection context) {
    // Any injected section whose name is not a PhpTPhpSectionName falls back to INI, so new
    // injectable section kinds would be treated as INI unless this test changes.
    final Language result =
      context.getInjectedSectionName() instanceof PhpTPhpSectionName ? PhpLanguage.INJECTABLE_INSTANCE : IniLanguage.INSTANCE;
    return result;
  }

  @NotNull
  @Override
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return INJECTION_CONTEXT;
  }
}
