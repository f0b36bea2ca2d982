// Stand-in for the IDE platform's EditorEx: an editor with its highlighter and file.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.vfs.VirtualFile;

public interface EditorEx extends Editor {
  EditorHighlighter getHighlighter();

  default VirtualFile getVirtualFile() {
    return null;
  }

  default void setViewer(boolean isViewer) {
  }

  default void setHighlighter(EditorHighlighter highlighter) {
  }

  default EditorGutterComponentEx getGutterComponentEx() {
    return new EditorGutterComponentEx();
  }
}
