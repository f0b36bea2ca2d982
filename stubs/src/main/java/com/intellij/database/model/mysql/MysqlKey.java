// Stand-in for the database plug-in's MysqlKey: a key of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicKey;

public interface MysqlKey extends BasicKey {
}
