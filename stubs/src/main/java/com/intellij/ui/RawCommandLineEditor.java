// Stand-in for the IDE platform's RawCommandLineEditor: a text field for command line arguments.
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import javax.swing.text.Document;

public class RawCommandLineEditor extends JPanel {
  private final JTextField myTextField = new JTextField();
  private String myDialogCaption;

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

  public JTextField getTextField() {
    return myTextField;
  }

  /** The title of the dialog that edits the arguments one per line. */
  public void setDialogCaption(String caption) {
    myDialogCaption = caption;
  }

  public String getDialogCaption() {
    return myDialogCaption;
  }

  public Document getDocument() {
    return myTextField.getDocument();
  }
}
