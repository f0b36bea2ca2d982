// Stand-in for the IDE platform's FixedSizeButton: a small square button (e.g. "..." or refresh) beside a field.
package com.intellij.openapi.ui;

import javax.swing.JButton;
import java.awt.Dimension;

public class FixedSizeButton extends JButton {
  private final int mySize;

  public FixedSizeButton() {
    this(22);
  }

  public FixedSizeButton(int size) {
    mySize = size;
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(mySize, mySize);
  }
}
