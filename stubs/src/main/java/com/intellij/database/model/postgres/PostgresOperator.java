// Stand-in for the database plug-in's PostgresOperator: a operator of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.DataType;
import com.intellij.database.model.basic.BasicSchemaObject;

public interface PostgresOperator extends BasicSchemaObject {
  default String getCallRoutineName() { return null; }

  default DataType getLeftType() { return null; }

  default DataType getRightType() { return null; }
}
