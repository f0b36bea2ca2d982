// Stand-in for the database plug-in's SybaseTable: a table of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicTable;

public interface SybaseTable extends BasicTable {
}
