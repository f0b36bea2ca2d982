package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A type written in code: for a parameter, field, return value or class constant.
 */
public interface PhpTypeDeclaration extends PhpPsiElement, PhpTypedElement {
  @NotNull List<ClassReference> getClassReferences();

  boolean isNullable();

  /**
   * Whether the type is an intersection (A&B).
   */
  boolean isIntersection();

  /**
   * The type as it is written, without resolving names.
   */
  @NotNull PhpType getDeclaredType();

  /**
   * Replaces the declared types by the given type, and the PHPDoc tag along with them.
   */
  void update(@NotNull PhpType type);
}
