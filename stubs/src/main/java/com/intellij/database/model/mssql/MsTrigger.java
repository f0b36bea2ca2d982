// Stand-in for the database plug-in's MsTrigger: a trigger of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicTrigger;

public interface MsTrigger extends BasicTrigger, MsSourceAware {
  default boolean isEncrypted() { return false; }
}
