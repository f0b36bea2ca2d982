package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the text that stands in an injected fragment for a part of the host string that is not
 * literal text (a variable or other expression), e.g. "${$id}" in SQL. The first provider that
 * gives a non-empty text wins (see PhpInjectionUtil).
 */
public interface PhpInjectionExternalFragmentSubstProvider {
  ExtensionPointName<PhpInjectionExternalFragmentSubstProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.injectionExternalFragmentSubstProvider");

  /** The substitute text for the fragment in the injected language, or null when this provider has none. */
  @Nullable String getExtFragmentSubst(ASTNode fragment, PsiElement context, Language language);
}
