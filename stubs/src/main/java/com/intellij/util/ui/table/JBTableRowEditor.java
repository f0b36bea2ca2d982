// Stand-in for the IDE platform's JBTableRowEditor: a panel that edits one whole row of a table.
package com.intellij.util.ui.table;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class JBTableRowEditor extends JPanel {
  public abstract void prepareEditor(javax.swing.JTable table, int row);

  public abstract JBTableRow getValue();

  public abstract JComponent getPreferredFocusedComponent();

  public abstract JComponent[] getFocusableComponents();
}
