// Stand-in for the IDE platform's PasswordFieldPanel: a labelled password field.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

public class PasswordFieldPanel extends AbstractFieldPanel {
  private final JPasswordField myField = new JPasswordField();

  @Override
  public String getText() {
    return new String(myField.getPassword());
  }

  @Override
  public void setText(String text) {
    myField.setText(text);
  }

  @Override
  public JComponent getComponent() {
    return myField;
  }
}
