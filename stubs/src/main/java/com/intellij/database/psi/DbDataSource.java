// Stand-in for the database plug-in's DbDataSource: a data source as a PSI element of the database view.
package com.intellij.database.psi;

public interface DbDataSource extends DbElement {
  Object getDelegate();

  boolean isWritable();

  String getDatabaseProductVersion();

  String getUniqueId();

  com.intellij.database.model.DasModel getModel();
}
