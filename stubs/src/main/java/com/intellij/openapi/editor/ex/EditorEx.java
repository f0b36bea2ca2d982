// Stand-in for the IDE platform's EditorEx: the editor with its highlighter.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;

public interface EditorEx extends Editor {
  /** Highlights nothing here. */
  default EditorHighlighter getHighlighter() {
    return new EditorHighlighter() {
    };
  }
}
