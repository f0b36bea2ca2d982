// Stand-in for the IDE platform's Content: one tab of a tool window.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface Content {
  JComponent getComponent();

  void setDisposer(Disposable disposer);

  default String getTabName() {
    return getDisplayName();
  }

  default String getDisplayName() {
    return null;
  }

  default void setCloseable(boolean closeable) {
  }

  default void setPinned(boolean pinned) {
  }

  default void setIcon(javax.swing.Icon icon) {
  }

  /** Tab data such as the icon flag; the stand-in tab keeps none. */
  default <T> void putUserData(com.intellij.openapi.util.Key<T> key, T value) {
  }
}
