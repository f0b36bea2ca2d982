// Stand-in for the database plug-in's OraTable: a table of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicTable;

public interface OraTable extends BasicTable {
}
