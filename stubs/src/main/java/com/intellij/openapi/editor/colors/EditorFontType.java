// Stand-in for the IDE platform's EditorFontType: the styles of the editor font.
package com.intellij.openapi.editor.colors;

public enum EditorFontType {
  PLAIN, BOLD, ITALIC, BOLD_ITALIC
}
