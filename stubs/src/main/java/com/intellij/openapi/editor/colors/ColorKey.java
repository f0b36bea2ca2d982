// Stand-in for the IDE platform's ColorKey: the name of a colour in an editor colour scheme.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

public final class ColorKey {
  private final String myExternalName;

  private ColorKey(@NotNull String externalName) {
    myExternalName = externalName;
  }

  @NotNull
  public static ColorKey createColorKey(@NotNull String externalName) {
    return new ColorKey(externalName);
  }

  @NotNull
  public String getExternalName() {
    return myExternalName;
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}
