// Stand-in for the IDE platform's ListPopup: a popup list of choices.
package com.intellij.openapi.ui.popup;

import java.awt.Component;

public interface ListPopup {
  void showUnderneathOf(Component component);

  /** Shows the popup at the point; nothing is shown here. */
  default void show(com.intellij.ui.awt.RelativePoint point) {
  }

  default void showInBestPositionFor(com.intellij.openapi.actionSystem.DataContext dataContext) {
  }

  /** Shows the popup at a point of the screen; nothing is shown here. */
  default void showInScreenCoordinates(Component owner, java.awt.Point point) {
  }
}
