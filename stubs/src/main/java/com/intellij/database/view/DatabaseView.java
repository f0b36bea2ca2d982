// Stand-in for the database plug-in's DatabaseView: the Database tool window; here it only remembers what was selected.
package com.intellij.database.view;

import com.intellij.database.psi.DbElement;

public class DatabaseView {
  private static volatile DbElement ourLastSelected;

  private static final DatabaseView INSTANCE = new DatabaseView();

  public static DatabaseView getDatabaseView(com.intellij.openapi.project.Project project) {
    return INSTANCE;
  }

  public void selectElement(DbElement element) {
    ourLastSelected = element;
  }

  public static void select(DbElement element, boolean requestFocus) {
    ourLastSelected = element;
  }

  public static DbElement getLastSelected() {
    return ourLastSelected;
  }
}
