// Stand-in for the IDE platform's TextFieldWithHistory: an editable combo box that remembers entered texts.
package com.intellij.ui;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class TextFieldWithHistory extends JComboBox<String> {
  private final JTextField myEditor = new JTextField();

  public TextFieldWithHistory() {
    setEditable(true);
  }

  public JTextField getTextEditor() {
    return myEditor;
  }

  public String getText() {
    return myEditor.getText();
  }

  public void setText(String text) {
    myEditor.setText(text);
  }

  /** Adds the current text at the top of the history, once. */
  public void addCurrentTextToHistory() {
    String text = getText();
    if (text == null || text.isEmpty()) return;
    removeItem(text);
    insertItemAt(text, 0);
  }
}
