// Stand-in for the database plug-in's DbTableKey: a key of a table as a PSI element.
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseTableKeyInfo;

public interface DbTableKey extends DbElement, DatabaseTableKeyInfo {
  @Override
  DbTableElement getTable();
}
