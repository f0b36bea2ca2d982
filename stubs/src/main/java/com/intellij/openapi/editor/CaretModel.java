// Stand-in for the IDE platform's CaretModel: where an editor's caret stands.
package com.intellij.openapi.editor;

public interface CaretModel {
  void moveToOffset(int offset);

  default int getOffset() {
    return getCurrentCaret().getOffset();
  }

  Caret getCurrentCaret();

  /** The number of carets; the stand-in editor has one. */
  default int getCaretCount() {
    return 1;
  }

  /** Moves the caret by columns and lines; the stand-in moves by columns within the offset. */
  default void moveCaretRelatively(int columnShift, int lineShift, boolean withSelection, boolean blockSelection,
                                   boolean scrollToCaret) {
    moveToOffset(getOffset() + columnShift);
  }
}
