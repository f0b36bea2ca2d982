// Stand-in for the IDE platform's ScrollingModel: scrolls an editor's view (no view here, so nothing moves).
package com.intellij.openapi.editor;

public interface ScrollingModel {
  /** Scrolls the position into view; the stand-in editor has no view. */
  default void scrollTo(com.intellij.openapi.editor.LogicalPosition position, ScrollType scrollType) {
  }

  default void scrollToCaret(ScrollType scrollType) {
  }
}
