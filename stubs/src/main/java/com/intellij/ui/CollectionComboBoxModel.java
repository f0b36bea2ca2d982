// Stand-in for the IDE platform's CollectionComboBoxModel: a combo box model over a list of items with a selection.
package com.intellij.ui;

import javax.swing.ComboBoxModel;
import java.util.List;

public class CollectionComboBoxModel<T> extends CollectionListModel<T> implements ComboBoxModel<T> {
  private Object mySelection;

  public CollectionComboBoxModel(List<T> items) {
    this(items, items.isEmpty() ? null : items.get(0));
  }

  public CollectionComboBoxModel(List<T> items, T selection) {
    super(items);
    mySelection = selection;
  }

  @Override
  public void setSelectedItem(Object item) {
    mySelection = item;
    fireContentsChanged(this, -1, -1);
  }

  @Override
  public Object getSelectedItem() {
    return mySelection;
  }

  /** Tells listeners that the backing list changed. */
  public void update() {
    fireContentsChanged(this, -1, -1);
  }
}
