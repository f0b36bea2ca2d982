// Stand-in for the database plug-in's TrigTurn: when a trigger fires relative to its statement.
package com.intellij.database.model;

public enum TrigTurn {
  BEFORE_ROW, AFTER_ROW, INSTEAD_OF_ROW, BEFORE_STATEMENT, AFTER_STATEMENT, INSTEAD_OF_STATEMENT, INSTEAD_OF
}
