// Stand-in for the IDE platform's EditorGutterComponentEx: the editor's gutter (nothing is painted here).
package com.intellij.openapi.editor.ex;

public class EditorGutterComponentEx {
  public void setPaintBackground(boolean value) {
  }
}
