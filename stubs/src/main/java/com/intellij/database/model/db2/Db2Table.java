// Stand-in for the database plug-in's Db2Table: a table of DB2 in a database model.
package com.intellij.database.model.db2;

import com.intellij.database.model.basic.BasicTable;

public interface Db2Table extends BasicTable {
}
