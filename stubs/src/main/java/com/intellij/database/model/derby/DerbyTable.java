// Stand-in for the database plug-in's DerbyTable: a table of Derby in a database model.
package com.intellij.database.model.derby;

import com.intellij.database.model.basic.BasicTable;

public interface DerbyTable extends BasicTable {
}
