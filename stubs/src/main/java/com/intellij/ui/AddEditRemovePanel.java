// Stand-in for the IDE platform's AddEditRemovePanel: a table of items with add/edit/remove buttons.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import org.jetbrains.annotations.Nullable;

/**
 * No table or buttons are built here, so nothing calls addItem, editItem or removeItem.
 */
public abstract class AddEditRemovePanel<T> extends JPanel {
  private final TableModel<T> myModel;
  private final List<T> myData;

  public AddEditRemovePanel(TableModel<T> model, List<T> data) {
    myModel = model;
    myData = new ArrayList<>(data);
  }

  protected abstract @Nullable T addItem();

  protected abstract boolean removeItem(T o);

  protected abstract @Nullable T editItem(T o);

  public List<T> getData() {
    return myData;
  }

  public abstract static class TableModel<T> {
    public abstract int getColumnCount();

    public abstract @Nullable String getColumnName(int columnIndex);

    public abstract Object getField(T o, int columnIndex);
  }
}
