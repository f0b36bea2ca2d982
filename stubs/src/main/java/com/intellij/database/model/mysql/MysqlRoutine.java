// Stand-in for the database plug-in's MysqlRoutine: a routine of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicRoutine;

public interface MysqlRoutine extends BasicRoutine {
}
