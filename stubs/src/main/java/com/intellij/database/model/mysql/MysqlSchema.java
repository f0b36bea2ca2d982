// Stand-in for the database plug-in's MysqlSchema: a schema of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicSchema;

public interface MysqlSchema extends BasicSchema {
  default String getCollation() { return null; }
}
