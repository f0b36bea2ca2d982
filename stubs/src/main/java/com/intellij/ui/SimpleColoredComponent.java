// Stand-in for the IDE platform's SimpleColoredComponent: a component made of appended text fragments and an icon; draws nothing.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

public class SimpleColoredComponent extends JComponent {
  private final StringBuilder myText = new StringBuilder();
  private Icon myIcon;

  public void append(@NotNull String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  /** Keeps the fragment's text; its look is not drawn here. */
  public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
    myText.append(fragment);
  }

  public void clear() {
    myText.setLength(0);
    myIcon = null;
  }

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }

  /** All fragments' text joined. */
  public @NotNull CharSequence getCharSequence(boolean mainOnly) {
    return myText.toString();
  }

  @Override
  public String toString() {
    return myText.toString();
  }
}
