// Stand-in for the IDE platform's SelectionModel: the selected text of an editor.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.Nullable;

public interface SelectionModel {
  @Nullable String getSelectedText();

  /** Whether some text is selected; none here. */
  default boolean hasSelection() {
    return false;
  }

  default int getSelectionStart() {
    return 0;
  }

  default int getSelectionEnd() {
    return 0;
  }

  /** Selects the range; this stand-in keeps no selection. */
  default void setSelection(int startOffset, int endOffset) {
  }

  default void removeSelection() {
  }

  default void selectLineAtCaret() {
  }
}
