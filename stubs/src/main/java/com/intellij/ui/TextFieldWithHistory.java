// Stand-in for the IDE platform's TextFieldWithHistory: an editable combo box that remembers the texts entered.
package com.intellij.ui;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class TextFieldWithHistory extends JComboBox<String> {
  public TextFieldWithHistory() {
    setEditable(true);
  }

  /** The combo box's editor: the field the user types into. */
  public JTextField getTextEditor() {
    return (JTextField)getEditor().getEditorComponent();
  }

  public String getText() {
    return getTextEditor().getText();
  }

  public void setText(String text) {
    getTextEditor().setText(text);
  }

  /** Puts the current text on top of the history (once). */
  public void addCurrentTextToHistory() {
    String text = getText();
    if (text == null || text.isEmpty()) return;
    removeItem(text);
    insertItemAt(text, 0);
  }
}
