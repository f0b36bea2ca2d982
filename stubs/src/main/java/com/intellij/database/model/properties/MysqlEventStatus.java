// Stand-in for the database plug-in's MysqlEventStatus: a model property value.
package com.intellij.database.model.properties;

public enum MysqlEventStatus {
  ENABLED, DISABLED, SLAVESIDE_DISABLED
}
