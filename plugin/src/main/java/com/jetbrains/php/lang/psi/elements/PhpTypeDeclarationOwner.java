package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element with a type written in code (not in a doc comment).
 */
public interface PhpTypeDeclarationOwner<T extends PhpTypeDeclaration> extends PhpPsiElement {
  @Nullable T getTypeDeclaration();

  /**
   * Puts the given type in place of the declared one; false when there is no declaration to change.
   */
  default boolean updateType(@NotNull PhpType type) {
    PhpTypeDeclaration declaration = getTypeDeclaration();
    if (declaration == null) return false;
    declaration.update(type);
    return true;
  }
}
