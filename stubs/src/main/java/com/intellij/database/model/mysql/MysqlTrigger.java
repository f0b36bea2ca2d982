// Stand-in for the database plug-in's MysqlTrigger: a trigger of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicTrigger;

public interface MysqlTrigger extends BasicTrigger {
}
