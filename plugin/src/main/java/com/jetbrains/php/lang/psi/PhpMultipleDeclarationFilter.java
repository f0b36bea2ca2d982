package com.jetbrains.php.lang.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Narrows the declarations that a name resolves to when several declare it, such as one class in two files.
 */
public interface PhpMultipleDeclarationFilter {
  ExtensionPointName<PhpMultipleDeclarationFilter> EP_NAME = ExtensionPointName.create("com.jetbrains.php.multipleDeclarationFilter");

  /**
   * The candidates to keep for a reference at the given point; the candidates themselves when none is to go.
   */
  <E extends PhpNamedElement> Collection<E> filter(@NotNull PsiElement point, Collection<E> candidates);
}
