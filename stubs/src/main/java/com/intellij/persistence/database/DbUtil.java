// Stand-in for the database plug-in's DbUtil: lookups in the old database model.
package com.intellij.persistence.database;

import com.intellij.javaee.module.view.dataSource.LocalDataSource;

import java.util.List;

public final class DbUtil {
  private DbUtil() {
  }

  /** The stand-in keeps no model of a data source's tables, so no table is found. */
  public static DatabaseTableLongInfo findTable(LocalDataSource dataSource, String table, String schema, String catalog) {
    return null;
  }

  public static <T extends DatabaseNamedElementInfo> T findByName(String name, List<? extends T> elements) {
    for (T e : elements) {
      if (e.getName() != null && e.getName().equalsIgnoreCase(name)) return e;
    }
    return null;
  }

  /** Catalog, schema and name of a model element; just the name of any other named element. */
  public static String getQualifiedName(Object object) {
    if (!(object instanceof DatabaseElementInfo)) {
      return object instanceof DatabaseNamedElementInfo ? ((DatabaseNamedElementInfo)object).getName()
             : ((com.intellij.persistence.database.psi.DbElement)object).getName();
    }
    DatabaseElementInfo element = (DatabaseElementInfo)object;
    StringBuilder b = new StringBuilder();
    if (element.getCatalog() != null && !element.getCatalog().isEmpty()) b.append(element.getCatalog()).append('.');
    if (element.getSchema() != null && !element.getSchema().isEmpty()) b.append(element.getSchema()).append('.');
    return b.append(element.getName()).toString();
  }
}
