/*
 * Declares the PSI node for a function turned into a first-class callable, which resolves like a
 * reference to one declaration or several.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A first-class callable made from a function: f(...).
 */
public interface PhpCallableFunction extends PhpExpression, PhpReference {
  PsiElement resolve();

  /**
   * The parts of the signature used by the type engine; PhpReference joins them with '|' to form
   * the whole signature.
   */
  @NotNull Collection<String> getSignatureParts();

  ResolveResult @NotNull [] multiResolve(boolean incompleteCode);
}
