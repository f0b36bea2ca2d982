// Stand-in for the IDE platform's Editor: an open text editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

public interface Editor extends com.intellij.openapi.util.UserDataHolder {
  Document getDocument();

  CaretModel getCaretModel();

  /** The selection of the editor; none by default. */
  default SelectionModel getSelectionModel() {
    return () -> null;
  }

  Project getProject();

  default EditorSettings getSettings() {
    return new EditorSettings() {
    };
  }

  default ScrollingModel getScrollingModel() {
    return new ScrollingModel() {
    };
  }

  /** The highlighter of the editor's text; none here. */
  default com.intellij.openapi.editor.highlighter.EditorHighlighter getHighlighter() {
    return null;
  }

  default LogicalPosition offsetToLogicalPosition(int offset) {
    Document document = getDocument();
    int line = document.getLineNumber(offset);
    return new LogicalPosition(line, offset - document.getLineStartOffset(line));
  }

  default int logicalPositionToOffset(LogicalPosition position) {
    Document document = getDocument();
    if (position.line >= document.getLineCount()) return document.getTextLength();
    return Math.min(document.getLineStartOffset(position.line) + position.column, document.getLineEndOffset(position.line));
  }

  /** The editor's own highlighters; nothing is drawn here, so each call hands out an empty model. */
  default com.intellij.openapi.editor.markup.MarkupModel getMarkupModel() {
    return new com.intellij.openapi.editor.markup.MarkupModel();
  }

  /** Whether the editor only shows its text. */
  default boolean isViewer() {
    return false;
  }

  default InlayModel getInlayModel() {
    return new InlayModel();
  }

  default com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme() {
    return () -> "Default";
  }

  default int getAscent() {
    return 0;
  }

  default javax.swing.JComponent getComponent() {
    return getContentComponent();
  }

  default javax.swing.JComponent getContentComponent() {
    return new javax.swing.JPanel();
  }

  default boolean isDisposed() {
    return false;
  }
}
