// Stand-in for the database plug-in's MysqlRoot: a root of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicRoot;

public interface MysqlRoot extends BasicRoot {
}
