// Stand-in for the IDE platform's CaretModel: where an editor's caret stands.
package com.intellij.openapi.editor;

public interface CaretModel {
  void moveToOffset(int offset);

  /** Listens to caret moves; the stand-in editor tells no one. */
  default void addCaretListener(com.intellij.openapi.editor.event.CaretListener listener) {
  }

  default void removeCaretListener(com.intellij.openapi.editor.event.CaretListener listener) {
  }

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

  /** The caret as a line and column; the stand-in keeps only an offset, which it gives as the column of line 0. */
  default LogicalPosition getLogicalPosition() {
    return new LogicalPosition(0, getOffset());
  }

  /** Moves the caret to the line and column; the stand-in keeps only an offset, and takes the column as it. */
  default void moveToLogicalPosition(LogicalPosition position) {
    moveToOffset(position.column);
  }
}
