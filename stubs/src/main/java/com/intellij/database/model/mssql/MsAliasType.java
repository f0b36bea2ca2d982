// Stand-in for the database plug-in's MsAliasType: a alias type of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.DataType;
import com.intellij.database.model.basic.BasicSchemaObject;

public interface MsAliasType extends BasicSchemaObject {
  default DataType getDataType() { return null; }

  default boolean isNotNull() { return false; }
}
