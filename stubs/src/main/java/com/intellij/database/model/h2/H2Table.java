// Stand-in for the database plug-in's H2Table: a table of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicTable;

public interface H2Table extends BasicTable {
}
