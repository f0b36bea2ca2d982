// Stand-in for the IDE platform's FormBuilder: lays out labelled components one per row in a panel.
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FormBuilder {
  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private int myRow;

  public static FormBuilder createFormBuilder() {
    return new FormBuilder();
  }

  /** Adds a row: the label on the left, the component filling the rest. */
  public FormBuilder addLabeledComponent(JComponent label, JComponent component) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = myRow++;
    c.anchor = GridBagConstraints.WEST;
    myPanel.add(label, c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    myPanel.add(component, c);
    return this;
  }

  public JPanel getPanel() {
    return myPanel;
  }
}
