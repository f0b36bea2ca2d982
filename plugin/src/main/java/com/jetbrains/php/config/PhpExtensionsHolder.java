package com.jetbrains.php.config;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The names of the known PHP extensions, by category.
 */
public final class PhpExtensionsHolder {
  PhpExtensionsHolder() {
  }

  public @NotNull List<String> getAllExtensionsNames(@NotNull PhpExtensionsManager.ExtensionCategory category) {
    return List.of(category.getExtensions());
  }
}
