// Stand-in for the IDE platform's Presentation: text, description and state of an action where it is shown.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

import java.util.function.Supplier;

public class Presentation {
  private Supplier<String> myText = () -> null;
  private Supplier<String> myDescription = () -> null;
  private boolean myEnabled = true;
  private boolean myVisible = true;

  public String getText() {
    return myText.get();
  }

  /**
   * Stores the text as given; the platform's Presentation also reads a mnemonic marker such as an
   * underscore and drops it from the text.
   */
  public void setText(String text) {
    myText = () -> text;
  }

  public void setText(Supplier<String> text) {
    myText = text;
  }

  public String getDescription() {
    return myDescription.get();
  }

  public void setDescription(String description) {
    myDescription = () -> description;
  }

  public void setDescription(Supplier<String> description) {
    myDescription = description;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void setVisible(boolean visible) {
    myVisible = visible;
  }

  private Icon myIcon;

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  private Icon myHoveredIcon;

  public Icon getHoveredIcon() {
    return myHoveredIcon;
  }

  public void setHoveredIcon(Icon icon) {
    myHoveredIcon = icon;
  }

  public void setEnabledAndVisible(boolean enabled) {
    setEnabled(enabled);
    setVisible(enabled);
  }
}
