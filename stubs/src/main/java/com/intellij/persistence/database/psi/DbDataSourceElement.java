// Stand-in for the database plug-in's DbDataSourceElement: the data source a database element comes from.
package com.intellij.persistence.database.psi;

public interface DbDataSourceElement extends DbElement {
  java.util.List<DbCatalogElement> getCatalogs();

  DbTableElement findTable(String name, String schema, String catalog);
}
