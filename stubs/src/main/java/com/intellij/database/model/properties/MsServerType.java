// Stand-in for the database plug-in's MsServerType: a model property value.
package com.intellij.database.model.properties;

public enum MsServerType {
  SQL_SERVER, LINKED
}
