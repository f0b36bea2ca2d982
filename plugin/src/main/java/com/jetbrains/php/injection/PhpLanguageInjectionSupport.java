/*
 * Registers injection support under the id "php" and names PhpPatterns as the class whose patterns
 * injection settings may use. Only PHP string literals are accepted as hosts.
 */
package com.jetbrains.php.injection;

import com.intellij.psi.PsiLanguageInjectionHost;
import com.jetbrains.php.lang.patterns.PhpPatterns;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.intellij.plugins.intelliLang.inject.AbstractLanguageInjectionSupport;
import org.jetbrains.annotations.NotNull;

/**
 * The "php" kind of configured language injections: their places are PHP string literals,
 * described with PhpPatterns.
 */
public class PhpLanguageInjectionSupport extends AbstractLanguageInjectionSupport {
  /**
   * getId returns this, so configured injections tagged "php" are matched to this support.
   */
  public static final String SUPPORT_ID = "php";

  @Override
  public @NotNull String getId() {
    return SUPPORT_ID;
  }

  @Override
  public Class @NotNull [] getPatternClasses() {
    return new Class[]{PhpPatterns.class};
  }

  @Override
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    // Any other injection host, PHP or not, is refused.
    return host instanceof StringLiteralExpression;
  }
}
