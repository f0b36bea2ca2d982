// Stand-in for the IDE platform's ListTableWithButtons: a table of elements with add/remove/copy buttons, over a list model.
package com.intellij.execution.util;

import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ListTableModel;

import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;

public abstract class ListTableWithButtons<T> {
  private final ListTableModel<T> myModel;
  private final TableView<T> myTableView;
  private final JPanel myComponent = new JPanel(new java.awt.BorderLayout());

  protected ListTableWithButtons() {
    myModel = createListModel();
    myTableView = new TableView<>(myModel);
    // The panel holds only the table, whereas the IDE's class puts a toolbar with add and remove
    // buttons around it.
    myComponent.add(myTableView, java.awt.BorderLayout.CENTER);
  }

  public TableView<T> getTableView() {
    return myTableView;
  }

  protected abstract ListTableModel<T> createListModel();

  protected abstract T createElement();

  protected abstract boolean isEmpty(T element);

  protected abstract T cloneElement(T variable);

  protected abstract boolean canDeleteElement(T selection);

  public ListTableModel<T> getTableModel() {
    return myModel;
  }

  public JPanel getComponent() {
    return myComponent;
  }

  /** The rows, without the empty ones. */
  public List<T> getElements() {
    List<T> result = new ArrayList<>();
    for (T item : myModel.getItems()) {
      if (!isEmpty(item)) result.add(item);
    }
    return result;
  }

  public void setValues(List<? extends T> values) {
    myModel.setItems(new ArrayList<>(values));
  }
}
