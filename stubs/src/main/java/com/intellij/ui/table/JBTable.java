// Stand-in for the IDE platform's JBTable: a Swing table with an empty-state text; its look settings are kept, not drawn.
package com.intellij.ui.table;

import com.intellij.util.ui.StatusText;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
  private final StatusText myEmptyText = new StatusText();
  private boolean myStriped;

  public JBTable() {
    this(new DefaultTableModel());
  }

  public JBTable(TableModel model) {
    super(model);
  }

  public @NotNull StatusText getEmptyText() {
    return myEmptyText;
  }

  public void setStriped(boolean striped) {
    myStriped = striped;
  }

  /** Lets Kotlin callers write showGrid = ...: true when both grid lines are shown. */
  public boolean getShowGrid() {
    return getShowHorizontalLines() && getShowVerticalLines();
  }

  public void setEnableAntialiasing(boolean flag) {
  }
}
