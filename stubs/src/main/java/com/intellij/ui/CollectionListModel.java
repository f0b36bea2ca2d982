// Stand-in for the IDE platform's CollectionListModel: a list model over a list of items.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionListModel<T> extends AbstractListModel<T> {
  private final List<T> myItems;

  public CollectionListModel(List<T> items) {
    myItems = items;
  }

  public CollectionListModel(Collection<? extends T> items) {
    myItems = new ArrayList<>(items);
  }

  public CollectionListModel() {
    myItems = new ArrayList<>();
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }

  public List<T> getItems() {
    return myItems;
  }

  public void add(T item) {
    myItems.add(item);
    fireIntervalAdded(this, myItems.size() - 1, myItems.size() - 1);
  }

  public void removeAll() {
    int size = myItems.size();
    myItems.clear();
    if (size > 0) fireIntervalRemoved(this, 0, size - 1);
  }
}
