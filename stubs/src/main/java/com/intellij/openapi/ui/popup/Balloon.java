// Stand-in for the IDE platform's Balloon: a message bubble pointing at a spot of the screen (never shown here).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

public interface Balloon extends Disposable {
  enum Position {below, above, atLeft, atRight}

  default void show(RelativePoint target, Position preferredPosition) {
  }

  default void hide() {
  }

  @Override
  default void dispose() {
    hide();
  }
}
