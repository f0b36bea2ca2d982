// Stand-in for the IDE platform's TextFieldWithHistory: an editable combo box that remembers the texts entered.
package com.intellij.ui;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class TextFieldWithHistory extends JComboBox<String> {
  private final JTextField myTextEditor = new JTextField();

  public TextFieldWithHistory() {
    setEditable(true);
  }

  public JTextField getTextEditor() {
    return myTextEditor;
  }

  public String getText() {
    return myTextEditor.getText();
  }

  public void setText(String text) {
    myTextEditor.setText(text);
  }

  /** Puts the current text on top of the history (once). */
  public void addCurrentTextToHistory() {
    String text = getText();
    if (text == null || text.isEmpty()) return;
    removeItem(text);
    insertItemAt(text, 0);
  }
}
