// Stand-in for the database plug-in's PostgresDataTypeSubCategory: a model property value.
package com.intellij.database.model.properties;

public enum PostgresDataTypeSubCategory {
  ARRAY, BOOLEAN, COMPOSITE, DATETIME, ENUM, GEOMETRIC, NETWORK, NUMERIC, STRING, USER
}
