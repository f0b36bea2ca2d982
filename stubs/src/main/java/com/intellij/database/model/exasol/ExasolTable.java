// Stand-in for the database plug-in's ExasolTable: a table of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicTable;

public interface ExasolTable extends BasicTable {
}
