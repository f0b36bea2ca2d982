// Stand-in for the IDE platform's NonFocusableCheckBox: a check box that does not take the keyboard focus.
package com.intellij.ui;

import javax.swing.JCheckBox;

public class NonFocusableCheckBox extends JCheckBox {
  public NonFocusableCheckBox() {
    setFocusable(false);
  }

  public NonFocusableCheckBox(String text) {
    super(text);
    setFocusable(false);
  }
}
