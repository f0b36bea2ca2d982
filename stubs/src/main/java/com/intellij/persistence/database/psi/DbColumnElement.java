// Stand-in for the database plug-in's DbColumnElement: a column as a PSI element.
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseColumnInfo;

public interface DbColumnElement extends DbElement, DatabaseColumnInfo {
  boolean isAutoIncrement();
}
