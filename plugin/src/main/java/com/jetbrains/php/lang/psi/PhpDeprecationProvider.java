package com.jetbrains.php.lang.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Decides, for the project's setting of versions, whether a version named in a @deprecated, @since or @removed tag
 * applies. With no provider registered, the version in the tag decides alone.
 */
public interface PhpDeprecationProvider {
  ExtensionPointName<PhpDeprecationProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.deprecationProvider");

  /**
   * Whether an element deprecated (or removed) since the given version counts as deprecated.
   */
  boolean isDeprecated(@NotNull PhpNamedElement element, @Nullable String version);

  /**
   * Whether an element available since the given version is not available.
   */
  boolean isNotAvailable(@NotNull PhpNamedElement element, @Nullable String version);

  /**
   * The providers that judge the given element: all that are registered.
   */
  static @NotNull List<PhpDeprecationProvider> getProvidersForElement(@NotNull PhpNamedElement element) {
    return EP_NAME.getExtensionList();
  }
}
