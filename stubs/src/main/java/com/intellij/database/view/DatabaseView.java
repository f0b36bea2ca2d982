// Stand-in for the database plug-in's DatabaseView: the Database tool window; here it only remembers what was selected.
package com.intellij.database.view;

import com.intellij.database.psi.DbElement;

public class DatabaseView {
  private static volatile DbElement ourLastSelected;

  public static void select(DbElement element, boolean requestFocus) {
    ourLastSelected = element;
  }

  public static DbElement getLastSelected() {
    return ourLastSelected;
  }
}
