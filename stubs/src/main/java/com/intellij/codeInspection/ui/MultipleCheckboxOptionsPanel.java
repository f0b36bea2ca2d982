// Stand-in for the IDE platform's MultipleCheckboxOptionsPanel: an inspection options panel of check boxes bound to boolean fields.
package com.intellij.codeInspection.ui;

import com.intellij.util.ui.CheckBox;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class MultipleCheckboxOptionsPanel extends JPanel {
  private final Object myOwner;

  public MultipleCheckboxOptionsPanel(Object owner) {
    myOwner = owner;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  public void addCheckbox(String label, String property) {
    add(new CheckBox(label, myOwner, property));
  }
}
