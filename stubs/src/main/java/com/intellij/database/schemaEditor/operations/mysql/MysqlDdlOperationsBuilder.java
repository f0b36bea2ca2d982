// Stand-in for the database plug-in's MysqlDdlOperationsBuilder: assembles the schema editor's statements for MySQL; none here.
package com.intellij.database.schemaEditor.operations.mysql;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.schemaEditor.generation.DdlOperations;

public class MysqlDdlOperationsBuilder {
  public MysqlDdlOperationsBuilder(DatabaseDialectEx dialect) {
  }

  public DdlOperations build() {
    return new DdlOperations() { };
  }
}
