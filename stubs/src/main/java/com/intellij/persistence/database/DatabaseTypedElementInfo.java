// Stand-in for the database plug-in's DatabaseTypedElementInfo: an element with a JDBC type, length and precision.
package com.intellij.persistence.database;

public interface DatabaseTypedElementInfo extends DatabaseNamedElementInfo {
  int getJdbcType();

  String getSqlType();

  int getLength();

  int getPrecision();
}
