// Stand-in for the database plug-in's ExasolScriptType: a model property value.
package com.intellij.database.model.properties;

public enum ExasolScriptType {
  SCALAR, SET, ADAPTER
}
