// Stand-in for the IDE platform's EditorColorsScheme: a named colour scheme of the editor (nothing is drawn here).
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

public interface EditorColorsScheme {
  String getName();

  default TextAttributes getAttributes(TextAttributesKey key) {
    return null;
  }

  default float getEditorFontSize2D() {
    return 12f;
  }

  default java.awt.Color getDefaultForeground() {
    return java.awt.Color.BLACK;
  }

  /** The scheme's colour for the key; none is set here. */
  default java.awt.Color getColor(ColorKey key) {
    return null;
  }

  default java.awt.Color getDefaultBackground() {
    return java.awt.Color.WHITE;
  }

  default java.awt.Font getFont(EditorFontType type) {
    return new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12);
  }
}
