// Stand-in for the database plug-in's MysqlEvent: a event of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicSchemaObject;
import com.intellij.database.model.properties.MysqlEventStatus;

public interface MysqlEvent extends BasicSchemaObject {
  default String getDefiner() { return null; }

  default String getInterval() { return null; }

  default String getStarts() { return null; }

  default String getEnds() { return null; }

  default Boolean getPreserve() { return null; }

  default MysqlEventStatus getStatus() { return null; }

  default String getOriginalSourceText() { return null; }
}
