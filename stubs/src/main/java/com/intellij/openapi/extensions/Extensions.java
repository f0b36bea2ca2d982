// Stand-in for the IDE platform's Extensions: the older way to ask an extension point for its extensions.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public final class Extensions {
  private Extensions() {
  }

  public static @NotNull ExtensionsArea getRootArea() {
    return new ExtensionsArea();
  }

  public static <T> T @NotNull [] getExtensions(@NotNull ExtensionPointName<T> name) {
    return name.getExtensions();
  }
}
