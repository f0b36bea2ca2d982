package com.jetbrains.php.framework.parsing;

/**
 * One word of what the user typed after a command: an option or a positional parameter.
 */
public abstract class UserInputPart {
  private final String myText;

  protected UserInputPart(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final String text = ((UserInputPart)o).myText;
    return myText != null ? myText.equals(text) : text == null;
  }

  @Override
  public int hashCode() {
    return myText != null ? myText.hashCode() : 0;
  }
}
