// Stand-in for the IDE platform's CollectionListModel: a list model over a list of items.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import java.util.List;

public class CollectionListModel<T> extends AbstractListModel<T> {
  private final List<T> myItems;

  public CollectionListModel(List<T> items) {
    myItems = items;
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
}
