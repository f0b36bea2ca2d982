// Stand-in for the IDE platform's FieldPanel: a labelled text field.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Keeps the text in one text field, which is also the component it hands out.
 */
public class FieldPanel extends AbstractFieldPanel {
  private final JTextField myTextField = new JTextField();

  public JTextField getTextField() {
    return myTextField;
  }

  @Override
  public String getText() {
    return myTextField.getText();
  }

  @Override
  public void setText(String text) {
    myTextField.setText(text);
  }

  @Override
  public JComponent getComponent() {
    return myTextField;
  }
}
