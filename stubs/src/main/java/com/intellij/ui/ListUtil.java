// Stand-in for the IDE platform's ListUtil: edits of a Swing list's model.
package com.intellij.ui;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import java.util.ArrayList;
import java.util.List;

public final class ListUtil {
  private ListUtil() {
  }

  /** Removes the selected items from the list's model (a DefaultListModel) and returns them. */
  public static <T> List<T> removeSelectedItems(JList<T> list) {
    List<T> removed = new ArrayList<>(list.getSelectedValuesList());
    if (list.getModel() instanceof DefaultListModel<T> model) removed.forEach(model::removeElement);
    return removed;
  }
}
