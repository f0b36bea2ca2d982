// Stand-in for the IDE platform's JBPopup: a popup window; here it is never shown.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;

public interface JBPopup {
  void showInBestPositionFor(DataContext dataContext);

  default boolean isDisposed() {
    return false;
  }

  default void showInBestPositionFor(com.intellij.openapi.editor.Editor editor) {
  }
}
