// Stand-in for the database plug-in's DbColumnElementImpl: the icon of a table column; none here.
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseColumnInfo;

import javax.swing.Icon;

public final class DbColumnElementImpl {
  private DbColumnElementImpl() {
  }

  public static Icon getIcon(DatabaseColumnInfo column) {
    return null;
  }
}
