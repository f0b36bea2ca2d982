// Stand-in for the IDE platform's ScrollingUtil: list and table scrolling helpers.
package com.intellij.ui;

import javax.swing.JList;

public final class ScrollingUtil {
  private ScrollingUtil() {
  }

  /** Selects the item at the index and scrolls it into view. */
  public static void selectItem(JList<?> list, int index) {
    list.setSelectedIndex(index);
    list.ensureIndexIsVisible(index);
  }
}
