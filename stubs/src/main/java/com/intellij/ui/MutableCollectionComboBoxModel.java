// Stand-in for the IDE platform's MutableCollectionComboBoxModel: a combo box model whose items can be replaced.
package com.intellij.ui;

import java.util.List;

public class MutableCollectionComboBoxModel<T> extends CollectionComboBoxModel<T> {
  public MutableCollectionComboBoxModel(List<T> items) {
    super(items);
  }

  public MutableCollectionComboBoxModel(List<T> items, T selection) {
    super(items, selection);
  }

  public void update(List<? extends T> items) {
    getItems().clear();
    getItems().addAll(items);
    update();
  }
}
