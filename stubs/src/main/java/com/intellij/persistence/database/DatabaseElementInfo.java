// Stand-in for the database plug-in's DatabaseElementInfo: a named element with its catalog and schema.
package com.intellij.persistence.database;

public interface DatabaseElementInfo extends DatabaseNamedElementInfo {
  String getCatalog();

  String getSchema();
}
