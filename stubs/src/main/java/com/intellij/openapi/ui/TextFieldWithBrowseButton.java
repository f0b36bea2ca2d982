// Stand-in for the IDE platform's TextFieldWithBrowseButton: a text field with a browse button.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends JPanel {
  private final JTextField myTextField;
  private final JButton myButton = new JButton("...");
  private TextBrowseFolderListener myListener;

  public TextFieldWithBrowseButton() {
    this(new JTextField());
  }

  public TextFieldWithBrowseButton(JTextField textField) {
    super(new BorderLayout());
    myTextField = textField;
    add(myTextField, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public JTextField getTextField() {
    return myTextField;
  }

  public JButton getButton() {
    return myButton;
  }

  public String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }

  public void addBrowseFolderListener(TextBrowseFolderListener listener) {
    myListener = listener;
  }

  public void addActionListener(ActionListener listener) {
    myButton.addActionListener(listener);
  }

  /** The text field, as the component the button sits beside. */
  public JTextField getChildComponent() {
    return getTextField();
  }
}
