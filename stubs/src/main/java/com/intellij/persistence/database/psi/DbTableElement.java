// Stand-in for the database plug-in's DbTableElement: a table as a PSI element.
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseTableLongInfo;

public interface DbTableElement extends DbElement, DatabaseTableLongInfo {
  @Override
  DbTableKey getPrimaryKey();

  @Override
  DbDataSourceElement getDataSource();

  DbColumnElement findColumn(String name);
}
