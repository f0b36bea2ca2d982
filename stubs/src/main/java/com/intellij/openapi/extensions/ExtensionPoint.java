// Stand-in for the IDE platform's ExtensionPoint: the extensions registered for one point.
// getExtensions() takes no arguments at its call sites; the array the compiler passes gives the element type.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public final class ExtensionPoint {
  private final String myName;

  ExtensionPoint(@NotNull String name) {
    myName = name;
  }

  @SafeVarargs
  public final <T> T @NotNull [] getExtensions(T... none) {
    return ExtensionPointName.create(myName, none).getExtensions();
  }
}
