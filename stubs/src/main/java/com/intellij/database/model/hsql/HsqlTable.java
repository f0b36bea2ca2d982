// Stand-in for the database plug-in's HsqlTable: a table of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicTable;

public interface HsqlTable extends BasicTable {
}
