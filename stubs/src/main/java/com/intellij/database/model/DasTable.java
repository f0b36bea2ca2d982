// Stand-in for the database plug-in's DasTable: a table of a database model.
package com.intellij.database.model;

public interface DasTable extends DasObject {
  default java.util.Set<DasColumn.Attribute> getColumnAttrs(DasColumn column) { return java.util.EnumSet.noneOf(DasColumn.Attribute.class); }
}
