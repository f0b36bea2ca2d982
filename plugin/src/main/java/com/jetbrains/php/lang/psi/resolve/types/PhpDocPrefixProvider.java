package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

/**
 * Adds a tool's prefix for doc tags (as "@psalm-" in "@psalm-return"), under which the usual tags
 * are read too.
 */
public interface PhpDocPrefixProvider {
  ExtensionPointName<PhpDocPrefixProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.docPrefixProvider");

  @NotNull
  String getPrefix();
}
