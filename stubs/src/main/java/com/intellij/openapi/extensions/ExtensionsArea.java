// Stand-in for the IDE platform's ExtensionsArea: finds an extension point by its full name.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public final class ExtensionsArea {
  public @NotNull ExtensionPoint getExtensionPoint(@NotNull String name) {
    return new ExtensionPoint(name);
  }
}
