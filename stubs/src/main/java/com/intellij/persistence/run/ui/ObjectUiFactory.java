// Stand-in for the database plug-in's ObjectUiFactory: the cell renderers, editors and sort orders of a result table's columns;
// the table's defaults here.
package com.intellij.persistence.run.ui;

import com.intellij.persistence.run.TabularDataHandler;

import java.util.Comparator;
import javax.swing.JComponent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ObjectUiFactory {
  public ObjectUiFactory(JComponent resultPanel) {
  }

  public TableCellRenderer createRenderer(TabularDataHandler.Column column) {
    return null;
  }

  public TableCellEditor createEditor(TabularDataHandler.Column column) {
    return null;
  }

  public Comparator<Object> createComparator(TabularDataHandler.Column column) {
    return null;
  }
}
