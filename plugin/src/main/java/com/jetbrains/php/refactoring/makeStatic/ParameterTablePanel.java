/*
 * Shows make-static parameter candidates in a two-column JTable whose model reads and writes the
 * caller's array directly. Ticking a box sets myPassAsParameter on the shared info object, so
 * getVariableData returns the live choices. Pressing Enter anywhere in the table calls the
 * subclass's doEnterAction.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

/**
 * The table of the make-static dialog: one row per field the method reads, with a box that says
 * whether the field is passed as a new parameter. Enter runs {@link #doEnterAction()}.
 */
public abstract class ParameterTablePanel extends JPanel {
  /**
   * Held by reference and never copied: table edits change the same objects the caller holds.
   */
  private final PhpMakeStaticParameterInfo[] myParameterInfos;
  private final JTable myTable;

  public ParameterTablePanel(Project project, PhpMakeStaticParameterInfo[] parameterInfos) {
    super(new BorderLayout());
    myParameterInfos = parameterInfos;
    myTable = new JTable(new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myParameterInfos.length;
      }

      @Override
      public int getColumnCount() {
        // Column 0 is the pass-as-parameter box and column 1 is the name.
        return 2;
      }

      @Override
      public Class<?> getColumnClass(int column) {
        // Declaring Boolean makes JTable render and edit column 0 as a checkbox.
        return column == 0 ? Boolean.class : String.class;
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        // Only the box can be edited; names are read-only.
        return column == 0;
      }

      @Override
      public Object getValueAt(int row, int column) {
        PhpMakeStaticParameterInfo info = myParameterInfos[row];
        return column == 0 ? info.myPassAsParameter : info.name;
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
        // Any value but Boolean.TRUE, null included, clears the tick.
        myParameterInfos[row].myPassAsParameter = Boolean.TRUE.equals(value);
        fireTableCellUpdated(row, column);
      }
    });
    myTable.setTableHeader(null);
    // Registered in the ancestor-of-focused map, so this replaces the table's own Enter binding
    // while focus is inside it.
    myTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
    myTable.getActionMap().put("enter", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        doEnterAction();
      }
    });
    add(new JScrollPane(myTable), BorderLayout.CENTER);
  }

  protected abstract void doEnterAction();

  /** All rows, ticked or not; the dialog picks the ticked ones. */
  public PhpMakeStaticParameterInfo[] getVariableData() {
    return myParameterInfos;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Disabling the panel alone would leave the child table editable, so the table is switched
    // too.
    myTable.setEnabled(enabled);
  }
}
