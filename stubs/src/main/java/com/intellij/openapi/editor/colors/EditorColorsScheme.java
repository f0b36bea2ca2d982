// Stand-in for the IDE platform's EditorColorsScheme: a named colour scheme of the editor (nothing is drawn here).
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

public interface EditorColorsScheme {
  String getName();

  default TextAttributes getAttributes(TextAttributesKey key) {
    return null;
  }
}
