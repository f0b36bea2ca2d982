// Stand-in for the database plug-in's DasForeignKey: a foreign key of a table.
package com.intellij.database.model;

public interface DasForeignKey extends DasTableChild {
  default DasTable getRefTable() { return null; }

  default java.util.List<String> getRefColumnNames() { return java.util.List.of(); }

  /** When the key is checked. */
  enum Deferrability { NOT_DEFERRABLE, INITIALLY_IMMEDIATE, INITIALLY_DEFERRED }

  /** What the key does when its target row changes. */
  enum RuleAction { NO_ACTION, RESTRICT, CASCADE, SET_NULL, SET_DEFAULT }
}
