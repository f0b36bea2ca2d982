// Stand-in for the IDE platform's CaretEvent: a caret move in an editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public class CaretEvent {
  private final Editor myEditor;

  public CaretEvent(Editor editor) {
    myEditor = editor;
  }

  public Editor getEditor() {
    return myEditor;
  }
}
