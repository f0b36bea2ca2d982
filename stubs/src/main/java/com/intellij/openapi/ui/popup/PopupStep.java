// Stand-in for the IDE platform's PopupStep: one step of a popup; FINAL_CHOICE closes it.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  PopupStep FINAL_CHOICE = null;

  default String getTitle() {
    return null;
  }

  default boolean isMnemonicsNavigationEnabled() {
    return false;
  }

  default boolean isAutoSelectionEnabled() {
    return true;
  }

  default boolean isSpeedSearchEnabled() {
    return false;
  }
}
