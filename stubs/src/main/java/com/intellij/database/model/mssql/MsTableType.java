// Stand-in for the database plug-in's MsTableType: a table type of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicCheck;
import com.intellij.database.model.basic.BasicKey;
import com.intellij.database.model.basic.BasicLikeTable;
import com.intellij.database.model.basic.BasicSchemaObject;
import com.intellij.database.model.families.NamingFamily;

public interface MsTableType extends BasicLikeTable, BasicSchemaObject {
  default NamingFamily<? extends BasicKey> getKeys() { return NamingFamily.of(getChildren().filter(BasicKey.class)); }

  default NamingFamily<? extends BasicCheck> getChecks() { return NamingFamily.of(getChildren().filter(BasicCheck.class)); }
}
