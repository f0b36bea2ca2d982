// Stand-in for the IDE platform's MutableCollectionComboBoxModel: a combo box model whose items can be replaced.
package com.intellij.ui;

import java.util.List;

public class MutableCollectionComboBoxModel<T> extends CollectionComboBoxModel<T> {
  public MutableCollectionComboBoxModel(List<T> items) {
    super(items);
  }

  /** Inserts the items at the given index of the list. */
  public void addAll(int index, List<? extends T> items) {
    getItems().addAll(index, items);
    if (!items.isEmpty()) fireIntervalAdded(this, index, index + items.size() - 1);
  }
}
