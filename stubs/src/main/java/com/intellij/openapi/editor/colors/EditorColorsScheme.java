// Stand-in for the IDE platform's EditorColorsScheme: a named colour scheme of the editor (nothing is drawn here).
package com.intellij.openapi.editor.colors;

public interface EditorColorsScheme {
  String getName();
}
