package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * An element that has a PHP type.
 */
public interface PhpTypedElement extends PsiElement {
  @NotNull PhpType getType();

  /**
   * The type the element's doc comment gives; none unless the element has one.
   */
  default @NotNull PhpType getDocType() {
    return PhpType.EMPTY;
  }

  /**
   * The type with the parts that the index has to resolve resolved.
   */
  default @NotNull PhpType getGlobalType() {
    return getType().global(getProject());
  }

  /** The type written in code; none by default. */
  default @NotNull PhpType getDeclaredType() {
    return PhpType.EMPTY;
  }

  /** The type worked out from the code; by default the element's type. */
  default @NotNull PhpType getInferredType() {
    return getType();
  }
}
