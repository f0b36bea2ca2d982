// Stand-in for the IDE platform's SelectionModel: the selected text of an editor.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.Nullable;

public interface SelectionModel {
  @Nullable String getSelectedText();

  /** Selects the text between the offsets; the stand-in keeps no selection. */
  default void setSelection(int startOffset, int endOffset) {
  }
}
