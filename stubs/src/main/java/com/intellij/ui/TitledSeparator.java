// Stand-in for the IDE platform's TitledSeparator: a titled line between form sections; keeps its title and labelled component.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class TitledSeparator extends JPanel {
  private final JLabel myLabel = new JLabel();

  public TitledSeparator() {
    this("", null);
  }

  public TitledSeparator(String text, JComponent labelFor) {
    super(new BorderLayout());
    add(myLabel, BorderLayout.WEST);
    setText(text);
    setLabelFor(labelFor);
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }

  public void setLabelFor(JComponent component) {
    myLabel.setLabelFor(component);
  }
}
