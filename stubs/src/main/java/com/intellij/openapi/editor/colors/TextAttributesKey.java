// Stand-in for the IDE platform's TextAttributesKey: the name of a text style in a color scheme.
package com.intellij.openapi.editor.colors;

public final class TextAttributesKey {
  private final String myName;

  private TextAttributesKey(String name) {
    myName = name;
  }

  public static TextAttributesKey createTextAttributesKey(String name) {
    return new TextAttributesKey(name);
  }

  public String getExternalName() {
    return myName;
  }
}
