// Stand-in for the database plug-in's RedshiftTable: a table of Redshift in a database model.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.BasicTable;
import com.intellij.database.model.families.NamingFamily;
import com.intellij.database.model.properties.RedshiftTableBackupMode;
import com.intellij.database.model.properties.RedshiftTableDistStyle;

public interface RedshiftTable extends BasicTable {
  default RedshiftTableBackupMode getBackupMode() { return null; }

  default RedshiftTableDistStyle getDistStyle() { return null; }

  default NamingFamily<? extends RedshiftTableColumn> getColumns() { return NamingFamily.of(getChildren().filter(RedshiftTableColumn.class)); }
}
