// Stand-in for the IDE platform's NameSuggestionsField: a name field offering suggested names (a plain text field here).
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.util.HashMap;
import java.util.Map;

public class NameSuggestionsField {
  public interface DataChanged {
    void dataChanged();
  }

  private final JTextField myField = new JTextField();
  private final Map<DataChanged, DocumentListener> myListeners = new HashMap<>();

  /** The field starts with the first suggestion. */
  public NameSuggestionsField(String[] suggestedNames, Project project) {
    // Only the first suggestion is kept; the platform's field offers all of them in a drop-down.
    if (suggestedNames != null && suggestedNames.length > 0) myField.setText(suggestedNames[0]);
  }

  public JComponent getComponent() {
    return myField;
  }

  public JComponent getFocusableComponent() {
    return myField;
  }

  public String getEnteredName() {
    return myField.getText().trim();
  }

  public void addDataChangedListener(DataChanged listener) {
    DocumentListener documentListener = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        listener.dataChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        listener.dataChanged();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        listener.dataChanged();
      }
    };
    myListeners.put(listener, documentListener);
    myField.getDocument().addDocumentListener(documentListener);
  }

  public void removeDataChangedListener(DataChanged listener) {
    DocumentListener documentListener = myListeners.remove(listener);
    if (documentListener != null) myField.getDocument().removeDocumentListener(documentListener);
  }
}
