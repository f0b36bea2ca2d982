// Stand-in for the IDE platform's KeyboardShortcut: one keystroke, or two pressed one after the other.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

import javax.swing.KeyStroke;

public final class KeyboardShortcut extends Shortcut {
  private final KeyStroke myFirstKeyStroke;
  private final @Nullable KeyStroke mySecondKeyStroke;

  public KeyboardShortcut(@NotNull KeyStroke firstKeyStroke, @Nullable KeyStroke secondKeyStroke) {
    myFirstKeyStroke = firstKeyStroke;
    mySecondKeyStroke = secondKeyStroke;
  }

  public @NotNull KeyStroke getFirstKeyStroke() {
    return myFirstKeyStroke;
  }

  public @Nullable KeyStroke getSecondKeyStroke() {
    return mySecondKeyStroke;
  }

  @Override
  public boolean isKeyboard() {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof KeyboardShortcut &&
           myFirstKeyStroke.equals(((KeyboardShortcut)o).myFirstKeyStroke) &&
           Objects.equals(mySecondKeyStroke, ((KeyboardShortcut)o).mySecondKeyStroke);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFirstKeyStroke, mySecondKeyStroke);
  }
}
