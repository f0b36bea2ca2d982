// Stand-in for the IDE platform's EditorComboBoxEditor: a combo box editor that edits in an editor text field.
package com.intellij.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import javax.swing.ComboBoxEditor;
import java.awt.event.ActionListener;

public class EditorComboBoxEditor implements ComboBoxEditor {
  private final EditorTextField myTextField;

  public EditorComboBoxEditor(Project project, FileType fileType) {
    myTextField = new EditorTextField("", project, fileType);
  }

  @Override
  public EditorTextField getEditorComponent() {
    return myTextField;
  }

  @Override
  public void setItem(Object anObject) {
    myTextField.setText(anObject == null ? "" : anObject.toString());
  }

  @Override
  public Object getItem() {
    return myTextField.getText();
  }

  /**
   * Does nothing here; the platform editor selects all of the field's text.
   */
  @Override
  public void selectAll() {
  }

  @Override
  public void addActionListener(ActionListener l) {
  }

  @Override
  public void removeActionListener(ActionListener l) {
  }
}
