// Stand-in for the database plug-in's PostgresRule: a rule of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicLikeTable;
import com.intellij.database.model.basic.BasicMinorObject;

public interface PostgresRule extends BasicMinorObject {
  default BasicLikeTable getLikeTable() { return getParent() instanceof BasicLikeTable ? (BasicLikeTable)getParent() : null; }
}
