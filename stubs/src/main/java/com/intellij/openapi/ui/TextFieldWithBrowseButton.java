// Stand-in for the IDE platform's TextFieldWithBrowseButton: a text field with a browse button.
package com.intellij.openapi.ui;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  private TextBrowseFolderListener myListener;

  public TextFieldWithBrowseButton() {
    this(new JTextField());
  }

  public TextFieldWithBrowseButton(JTextField textField) {
    super(textField, null);
  }

  public TextFieldWithBrowseButton(JTextField textField, ActionListener browseActionListener) {
    super(textField, browseActionListener);
  }

  public JTextField getTextField() {
    return getChildComponent();
  }

  public String getText() {
    return getTextField().getText();
  }

  public void setText(String text) {
    getTextField().setText(text);
  }

  public void addBrowseFolderListener(TextBrowseFolderListener listener) {
    myListener = listener;
  }
}
