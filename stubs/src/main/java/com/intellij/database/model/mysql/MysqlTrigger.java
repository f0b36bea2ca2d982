// Stand-in for the database plug-in's MysqlTrigger: a trigger of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicSourceAware;
import com.intellij.database.model.basic.BasicTrigger;

public interface MysqlTrigger extends BasicTrigger, BasicSourceAware {
  default MysqlTable getTable() { return getParent() instanceof MysqlTable ? (MysqlTable)getParent() : null; }
}
