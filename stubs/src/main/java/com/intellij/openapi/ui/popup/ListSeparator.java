// Stand-in for the IDE platform's ListSeparator: a line, with optional text, between items of a list popup.
package com.intellij.openapi.ui.popup;

public class ListSeparator {
  private final String myText;

  public ListSeparator() {
    this("");
  }

  public ListSeparator(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }
}
