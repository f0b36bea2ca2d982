// Stand-in for the IDE platform's FilterComponent: a search field that asks its owner to filter as the text changes.
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;

public abstract class FilterComponent extends JPanel {
  private final JTextField myField = new JTextField();

  /** The history of past filters is kept under propertyName; none is kept here. */
  public FilterComponent(String propertyName, int historySize) {
    super(new BorderLayout());
    add(myField, BorderLayout.CENTER);
    myField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        filter();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        filter();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        filter();
      }
    });
  }

  public String getFilter() {
    return myField.getText();
  }

  public void setFilter(String filter) {
    myField.setText(filter);
  }

  public abstract void filter();
}
