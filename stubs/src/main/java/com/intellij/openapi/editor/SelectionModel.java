// Stand-in for the IDE platform's SelectionModel: the selected text of an editor.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.Nullable;

public interface SelectionModel {
  @Nullable String getSelectedText();

  default boolean hasSelection() {
    return getSelectedText() != null;
  }

  default int getSelectionStart() {
    return 0;
  }

  default int getSelectionEnd() {
    return getSelectionStart() + (getSelectedText() == null ? 0 : getSelectedText().length());
  }

  default void setSelection(int startOffset, int endOffset) {
  }

  default void removeSelection() {
  }

  default void selectLineAtCaret() {
  }
}
