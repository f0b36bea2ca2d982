// Stand-in for the IDE platform's StateRestoringCheckBox: a check box that remembers its state while disabled.
package com.intellij.ui;

import javax.swing.JCheckBox;

public class StateRestoringCheckBox extends JCheckBox {
  public StateRestoringCheckBox(String text, boolean selected) {
    super(text, selected);
  }
}
