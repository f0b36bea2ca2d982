// Stand-in for the IDE platform's ColorKey: the name of a colour in an editor colour scheme.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

public final class ColorKey {
  private final String myExternalName;
  private final java.awt.Color myDefaultColor;

  private ColorKey(@NotNull String externalName) {
    this(externalName, null);
  }

  private ColorKey(@NotNull String externalName, java.awt.Color defaultColor) {
    myExternalName = externalName;
    myDefaultColor = defaultColor;
  }

  @NotNull
  public static ColorKey createColorKey(@NotNull String externalName, java.awt.Color defaultColor) {
    return new ColorKey(externalName, defaultColor);
  }

  public java.awt.Color getDefaultColor() {
    return myDefaultColor;
  }

  @NotNull
  public static ColorKey createColorKey(@NotNull String externalName) {
    // A new key each call; the platform returns the one key registered under the name.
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
