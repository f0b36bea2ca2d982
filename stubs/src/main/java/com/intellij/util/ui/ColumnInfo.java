// Stand-in for the IDE platform's ColumnInfo: one column of a table over items, with its name and cell values.
package com.intellij.util.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.util.Comparator;

public abstract class ColumnInfo<Item, Aspect> {
  public static final ColumnInfo[] EMPTY_ARRAY = new ColumnInfo[0];

  private String myName;

  public ColumnInfo(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public abstract @Nullable Aspect valueOf(Item item);

  public boolean isCellEditable(Item item) {
    return false;
  }

  public void setValue(Item item, Aspect value) {
  }

  public Class<?> getColumnClass() {
    return String.class;
  }

  public @Nullable Comparator<Item> getComparator() {
    return null;
  }

  public @Nullable TableCellRenderer getRenderer(Item item) {
    return null;
  }

  public @Nullable TableCellEditor getEditor(Item item) {
    return null;
  }

  /** A fixed width in pixels, or -1 for none. */
  public int getWidth(JTable table) {
    return -1;
  }

  public int getAdditionalWidth() {
    return 0;
  }

  public @Nullable String getPreferredStringValue() {
    return null;
  }

  public @Nullable String getMaxStringValue() {
    return null;
  }

  public @Nullable String getTooltipText() {
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }
}
