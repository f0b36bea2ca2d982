// Stand-in for the IDE platform's JBPopup: a popup window; here it is never shown.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;

public interface JBPopup extends com.intellij.openapi.Disposable {
  void showInBestPositionFor(DataContext dataContext);

  /** Shows the popup in the middle of the component (nothing is shown here). */
  default void showInCenterOf(java.awt.Component component) {
  }

  /** Shows the popup in the middle of the focused window (nothing is shown here). */
  default void showInFocusCenter() {
  }

  /** Shows the popup at the point (nothing is shown here). */
  default void show(com.intellij.ui.awt.RelativePoint point) {
  }

  default void cancel() {
  }

  @Override
  default void dispose() {
  }

  default boolean isDisposed() {
    return false;
  }

  default void showInBestPositionFor(com.intellij.openapi.editor.Editor editor) {
  }

  /** The stand-in popup is never shown, so its listeners are never told anything. */
  default void addListener(JBPopupListener listener) {
  }
}
