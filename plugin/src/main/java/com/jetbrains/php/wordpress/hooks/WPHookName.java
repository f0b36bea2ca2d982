package com.jetbrains.php.wordpress.hooks;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The name of a hook as written in code: literal string parts and the text of dynamic parts, with
 * neighbouring string parts merged.
 */
public final class WPHookName {
  private final List<WPHookNamePart> myParts;

  WPHookName(@NotNull List<? extends WPHookNamePart> parts) {
    myParts = WPHookNamePart.normalize(parts);
  }

  @NotNull
  List<WPHookNamePart> getParts() {
    return myParts;
  }

  /**
   * True when every part is a literal string, so the name is known without running the code.
   */
  public boolean isPureString() {
    for (WPHookNamePart part : myParts) {
      if (!part.isStringValue()) return false;
    }
    return true;
  }

  /**
   * The whole name when it is a pure string, otherwise null.
   */
  @Nullable
  public String getPureStringText() {
    if (!isPureString()) return null;
    StringBuilder sb = new StringBuilder();
    for (WPHookNamePart part : myParts) {
      sb.append(part.getText());
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof WPHookName that && myParts.equals(that.myParts);
  }

  @Override
  public int hashCode() {
    return myParts.hashCode();
  }

  @Override
  public String toString() {
    // Dynamic parts keep their source text in braces, as in "save_{$type}".
    StringBuilder sb = new StringBuilder();
    for (WPHookNamePart part : myParts) {
      sb.append(part.isStringValue() ? part.getText() : "{" + part.getText() + "}");
    }
    return sb.toString();
  }
}
