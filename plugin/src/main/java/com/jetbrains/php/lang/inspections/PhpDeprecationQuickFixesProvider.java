package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Offers quick fixes for a reference to a deprecated element; empty when it has none for it.
 */
public interface PhpDeprecationQuickFixesProvider {
  @NotNull Collection<LocalQuickFix> createFixes(@NotNull PsiElement deprecatedReference, @NotNull PhpNamedElement deprecatedElement);
}
