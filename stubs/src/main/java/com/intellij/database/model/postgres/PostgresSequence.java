// Stand-in for the database plug-in's PostgresSequence: a sequence of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.DataType;
import com.intellij.database.model.basic.BasicSequence;

public interface PostgresSequence extends BasicSequence {
  default DataType getDataType() { return null; }

  default long getCacheSize() { return 0; }

  default boolean isCycled() { return false; }

  default boolean isBelongsToColumn() { return false; }
}
