// Stand-in for the IDE platform's RawCommandLineEditor: a text field for command line arguments (the expand dialog is not shown here).
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.Document;
import java.awt.BorderLayout;

public class RawCommandLineEditor extends JPanel {
  private final JTextField myTextField = new JTextField();
  private String myDialogCaption = "";

  public RawCommandLineEditor() {
    super(new BorderLayout());
    add(myTextField, BorderLayout.CENTER);
  }

  public String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }

  public Document getDocument() {
    return myTextField.getDocument();
  }

  public JTextField getTextField() {
    return myTextField;
  }

  public void setDialogCaption(String dialogCaption) {
    myDialogCaption = dialogCaption == null ? "" : dialogCaption;
  }

  public String getDialogCaption() {
    return myDialogCaption;
  }
}
