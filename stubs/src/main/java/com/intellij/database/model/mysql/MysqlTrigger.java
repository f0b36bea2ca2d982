// Stand-in for the database plug-in's MysqlTrigger: a trigger of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.TrigEvent;
import com.intellij.database.model.TrigTurn;
import com.intellij.database.model.basic.BasicSourceAware;
import com.intellij.database.model.basic.BasicTrigger;
import java.util.List;

public interface MysqlTrigger extends BasicTrigger, BasicSourceAware {
  default List<TrigEvent> getEvents() { return List.of(); }

  default TrigTurn getTurn() { return null; }

  default MysqlTable getTable() { return getParent() instanceof MysqlTable ? (MysqlTable)getParent() : null; }
}
