package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;

/**
 * Adds types to PHP elements. getType gives a type, possibly with deferred signatures signed by
 * this provider's key; those come back to complete (when the whole type is wanted) or
 * getBySignature (when the elements are wanted) once the index can be used.
 */
public interface PhpTypeProvider4 {
  ExtensionPointName<PhpTypeProvider4> EP_NAME = ExtensionPointName.create("com.jetbrains.php.typeProvider4");

  /**
   * The character that signs this provider's signatures.
   */
  char getKey();

  @Nullable
  PhpType getType(PsiElement element);

  /**
   * The type of one of this provider's signatures (without its "#" and key), or null.
   */
  @Nullable
  PhpType complete(String expression, Project project);

  Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project);

  /**
   * Whether an empty result of complete counts as the final answer.
   */
  default boolean emptyResultIsComplete() {
    return false;
  }

  /**
   * Whether the provider's type replaces the type the language itself gives.
   */
  default boolean interceptsNativeSignature() {
    return false;
  }
}
