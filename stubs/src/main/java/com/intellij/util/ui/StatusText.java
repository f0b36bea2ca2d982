// Stand-in for the IDE platform's StatusText: the text a component shows when it is empty.
package com.intellij.util.ui;

public class StatusText {
  private String myText = "";

  public StatusText setText(String text) {
    myText = text;
    return this;
  }

  public String getText() {
    return myText;
  }
}
