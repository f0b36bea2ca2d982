// Stand-in for the IDE platform's MinimizeButton: the hide button in a popup's title.
package com.intellij.openapi.ui.popup.util;

public class MinimizeButton {
  public MinimizeButton(String tooltip) {
  }
}
