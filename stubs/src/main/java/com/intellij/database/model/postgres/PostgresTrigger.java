// Stand-in for the database plug-in's PostgresTrigger: a trigger of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicSourceAware;
import com.intellij.database.model.basic.BasicTrigger;

public interface PostgresTrigger extends BasicTrigger, BasicSourceAware {
  default String getCallRoutineName() { return null; }
}
