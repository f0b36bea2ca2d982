// Stand-in for the IDE platform's CaretListener: told when an editor's caret moves.
package com.intellij.openapi.editor.event;

public interface CaretListener {
  default void caretPositionChanged(CaretEvent event) {
  }
}
