// Stand-in for the IDE platform's Editor: an open text editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

public interface Editor {
  Document getDocument();

  CaretModel getCaretModel();

  Project getProject();

  /** The highlighter of the editor's text; none here. */
  default com.intellij.openapi.editor.highlighter.EditorHighlighter getHighlighter() {
    return null;
  }

  /** Whether the editor only shows its text. */
  default boolean isViewer() {
    return false;
  }
}
