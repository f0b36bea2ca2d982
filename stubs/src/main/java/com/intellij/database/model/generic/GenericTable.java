// Stand-in for the database plug-in's GenericTable: a table of a generic (unknown-server) database in a database model.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.BasicTable;

public interface GenericTable extends BasicTable {
}
