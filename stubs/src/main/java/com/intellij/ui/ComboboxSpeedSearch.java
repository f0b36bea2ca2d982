// Stand-in for the IDE platform's ComboboxSpeedSearch: type-to-find in a combo box; the stand-in only keeps the combo box.
package com.intellij.ui;

import javax.swing.JComboBox;

public class ComboboxSpeedSearch {
  private final JComboBox myComboBox;

  public ComboboxSpeedSearch(JComboBox comboBox) {
    myComboBox = comboBox;
  }

  /** The text an item is searched by. */
  protected String getElementText(Object element) {
    return element == null ? null : element.toString();
  }
}
