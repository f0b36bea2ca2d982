// Stand-in for the database plug-in's PostgresCollation: a collation of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface PostgresCollation extends BasicSchemaObject {
  default String getCType() { return null; }

  default String getCollate() { return null; }
}
