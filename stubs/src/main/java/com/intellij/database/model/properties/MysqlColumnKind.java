// Stand-in for the database plug-in's MysqlColumnKind: a model property value.
package com.intellij.database.model.properties;

public enum MysqlColumnKind {
  NORMAL, VIRTUAL, STORED, GENERATED_VIRTUAL, GENERATED_STORED
}
