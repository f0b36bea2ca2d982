// Stand-in for the IDE platform's StringComboboxEditor: an editor-backed combo box editor for plain string items.
package com.intellij.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import javax.swing.JComboBox;

public class StringComboboxEditor extends EditorComboBoxEditor {
  private final JComboBox<?> myComboBox;

  public StringComboboxEditor(Project project, FileType fileType, JComboBox<?> comboBox) {
    super(project, fileType);
    myComboBox = comboBox;
  }
}
