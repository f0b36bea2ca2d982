// Stand-in for the IDE platform's CellEditorComponentWithBrowseButton: a browse-button field used as a table cell editor.
package com.intellij.util.ui;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import java.awt.BorderLayout;

public class CellEditorComponentWithBrowseButton<Comp extends JTextField> extends JPanel {
  private final TextFieldWithBrowseButton myComponent;
  private final TableCellEditor myEditor;

  public CellEditorComponentWithBrowseButton(TextFieldWithBrowseButton component, TableCellEditor editor) {
    super(new BorderLayout());
    myComponent = component;
    // Only stored here; the platform's class calls the editor to stop editing on Enter.
    myEditor = editor;
    add(component, BorderLayout.CENTER);
  }

  public TextFieldWithBrowseButton getComponentWithButton() {
    return myComponent;
  }

  @SuppressWarnings("unchecked")
  public Comp getChildComponent() {
    return (Comp)myComponent.getTextField();
  }
}
