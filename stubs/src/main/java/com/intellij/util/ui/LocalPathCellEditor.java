// Stand-in for the IDE platform's LocalPathCellEditor: a table cell editor for a local path (a plain text field here,
// without the browse button).
package com.intellij.util.ui;

import com.intellij.openapi.project.Project;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class LocalPathCellEditor extends DefaultCellEditor {
  public LocalPathCellEditor(Project project) {
    super(new JTextField());
  }

  public LocalPathCellEditor() {
    this(null);
  }
}
