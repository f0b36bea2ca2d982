// Stand-in for the database plug-in's MsDefaultConstraint: a default constraint of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicConstraint;

public interface MsDefaultConstraint extends BasicConstraint {
  default MsStoredColumn getColumn() { return null; }
}
