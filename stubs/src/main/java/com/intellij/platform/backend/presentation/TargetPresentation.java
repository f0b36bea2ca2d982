// Stand-in for the IDE platform's TargetPresentation: how a navigation or search target is shown (text, icon, location).
package com.intellij.platform.backend.presentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * This stub keeps only text, icon and location; the platform's presentation also holds container
 * text, a location icon and a background color.
 */
public final class TargetPresentation {
  private final String myPresentableText;
  private final Icon myIcon;
  private final String myLocationText;

  private TargetPresentation(String presentableText, Icon icon, String locationText) {
    myPresentableText = presentableText;
    myIcon = icon;
    myLocationText = locationText;
  }

  public static @NotNull Builder builder(@NotNull String presentableText) {
    return new Builder(presentableText);
  }

  public @NotNull String getPresentableText() {
    return myPresentableText;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }

  public @Nullable String getLocationText() {
    return myLocationText;
  }

  /** Builds a presentation step by step. */
  public static final class Builder {
    private final String myText;
    private Icon myIcon;
    private String myLocation;

    private Builder(String text) {
      myText = text;
    }

    public @NotNull Builder icon(@Nullable Icon icon) {
      myIcon = icon;
      return this;
    }

    public @NotNull Builder locationText(@Nullable String locationText) {
      myLocation = locationText;
      return this;
    }

    public @NotNull TargetPresentation presentation() {
      return new TargetPresentation(myText, myIcon, myLocation);
    }
  }
}
