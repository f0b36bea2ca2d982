// Stand-in for the database plug-in's OraTableType: a model property value.
package com.intellij.database.model.properties;

public enum OraTableType {
  HEAP, INDEX_ORGANIZED, EXTERNAL, TEMPORARY
}
