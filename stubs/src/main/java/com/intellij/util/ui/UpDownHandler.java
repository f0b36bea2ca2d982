// Stand-in for the IDE platform's UpDownHandler: Up/Down keys in a field move the selection of a list or combo (no key handling here).
package com.intellij.util.ui;

import javax.swing.JComponent;

public final class UpDownHandler {
  private UpDownHandler() {
  }

  public static void register(JComponent input, JComponent affectedComponent) {
  }
}
