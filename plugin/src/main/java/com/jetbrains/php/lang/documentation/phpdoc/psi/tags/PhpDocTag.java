/*
 * PSI contract for a PhpDoc tag that exposes its name and value as non-null text and reports a
 * type, with a shared instanceof predicate.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;

import org.jetbrains.annotations.NotNull;

public interface PhpDocTag extends PhpDocPsiElement, PhpTypedElement {
  Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
    public boolean value(PsiElement use) {
      return use instanceof PhpDocTag;
    }
  };
  /**
   * Shared zero-length array, so callers can return no tags without allocating a new array.
   */
  PhpDocTag[] EMPTY_ARRAY = new PhpDocTag[0];

  @NotNull
  String getTagValue();

  @NotNull
  String getName();

  @NotNull
  CharSequence getNameCS();

  /**
   * The type that the tag gives.
   */
  @NotNull
  default PhpType getDocType() {
    // Falls back to getType() from PhpTypedElement, so both report the same type unless an
    // implementation overrides this.
    return getType();
  }
}
