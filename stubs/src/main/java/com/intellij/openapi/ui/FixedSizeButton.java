// Stand-in for the IDE platform's FixedSizeButton: a small square button beside a field.
package com.intellij.openapi.ui;

import javax.swing.JButton;

public class FixedSizeButton extends JButton {
  public FixedSizeButton() {
  }
}
