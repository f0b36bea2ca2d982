// Stand-in for the database plug-in's RedshiftExternalTable: a external table of Redshift in a database model.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.BasicTable;

public interface RedshiftExternalTable extends BasicTable {
}
