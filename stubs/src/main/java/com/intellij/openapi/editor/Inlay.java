// Stand-in for the IDE platform's Inlay: a custom element shown inside the editor's text.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable {
  Editor getEditor();

  T getRenderer();

  int getOffset();

  default void update() {
  }

  default void repaint() {
  }
}
