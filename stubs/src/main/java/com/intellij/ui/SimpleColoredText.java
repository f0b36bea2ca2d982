// Stand-in for the IDE platform's SimpleColoredText: text made of fragments, each with its own look.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Each append adds to two parallel lists; toString joins the fragments without separators.
 */
public class SimpleColoredText {
  private final List<String> myTexts = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  public SimpleColoredText() {
  }

  public SimpleColoredText(String fragment, SimpleTextAttributes attributes) {
    append(fragment, attributes);
  }

  public void append(String fragment, SimpleTextAttributes attributes) {
    myTexts.add(fragment);
    myAttributes.add(attributes);
  }

  public List<String> getTexts() {
    return myTexts;
  }

  public List<SimpleTextAttributes> getAttributes() {
    return myAttributes;
  }

  @Override
  public String toString() {
    return String.join("", myTexts);
  }
}
