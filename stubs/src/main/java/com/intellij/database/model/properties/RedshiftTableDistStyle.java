// Stand-in for the database plug-in's RedshiftTableDistStyle: a model property value.
package com.intellij.database.model.properties;

public enum RedshiftTableDistStyle {
  EVEN, KEY, ALL, AUTO
}
