// Stand-in for the IDE platform's SortedListModel: a list model that keeps its items sorted.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SortedListModel<T> extends AbstractListModel<T> {
  private final Comparator<? super T> myComparator;
  private final List<T> myItems = new ArrayList<>();

  public SortedListModel(Comparator<? super T> comparator) {
    myComparator = comparator;
  }

  /** Inserts the item at its sorted place and returns that index. */
  public int add(T item) {
    int index = 0;
    while (index < myItems.size() && myComparator.compare(myItems.get(index), item) <= 0) index++;
    myItems.add(index, item);
    fireIntervalAdded(this, index, index);
    return index;
  }

  public void addAll(Collection<? extends T> items) {
    for (T item : items) add(item);
  }

  public int indexOf(T item) {
    return myItems.indexOf(item);
  }

  public void clear() {
    int size = myItems.size();
    myItems.clear();
    if (size > 0) fireIntervalRemoved(this, 0, size - 1);
  }

  public List<T> getItems() {
    return new ArrayList<>(myItems);
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }
}
