// Stand-in for the database plug-in's ExasolForeignTable: a foreign table of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicTable;

public interface ExasolForeignTable extends BasicTable {
}
