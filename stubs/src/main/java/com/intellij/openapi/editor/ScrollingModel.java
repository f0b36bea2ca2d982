// Stand-in for the IDE platform's ScrollingModel: scrolls an editor's view (no view here, so nothing moves).
package com.intellij.openapi.editor;

public interface ScrollingModel {
  default void scrollToCaret(ScrollType scrollType) {
  }
}
