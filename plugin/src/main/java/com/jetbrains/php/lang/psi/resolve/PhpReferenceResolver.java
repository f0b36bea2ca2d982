package com.jetbrains.php.lang.psi.resolve;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves PHP references that the built-in global resolution finds nothing for; all registered
 * resolvers are asked and their results merged.
 */
public interface PhpReferenceResolver {
  ExtensionPointName<PhpReferenceResolver> EP_NAME = ExtensionPointName.create("com.jetbrains.php.referenceResolver");

  /**
   * The declarations the reference stands for, or an empty collection.
   */
  @NotNull Collection<? extends PhpNamedElement> resolve(@NotNull PhpReference reference);
}
