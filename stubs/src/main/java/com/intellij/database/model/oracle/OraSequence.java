// Stand-in for the database plug-in's OraSequence: a sequence of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSequence;

public interface OraSequence extends BasicSequence {
  default boolean isOrdered() { return false; }

  default boolean isCycled() { return false; }

  default long getCacheSize() { return 0; }
}
