// Stand-in for the IDE platform's SelectionModel: the selected text of an editor.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.Nullable;

public interface SelectionModel {
  @Nullable String getSelectedText();

  /** Selects the text from start to end (nothing is drawn here). */
  default void setSelection(int startOffset, int endOffset) {
  }
}
