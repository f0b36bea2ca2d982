// Stand-in for the database plug-in's BasicTable: a table with its columns and keys.
package com.intellij.database.model.basic;

import com.intellij.database.model.families.NamingFamily;

public interface BasicTable extends BasicTableOrView {
  @Override
  default NamingFamily<? extends BasicTableColumn> getColumns() { return NamingFamily.of(getChildren().filter(BasicTableColumn.class)); }

  default NamingFamily<? extends BasicKey> getKeys() { return NamingFamily.of(getChildren().filter(BasicKey.class)); }

  default boolean isSystem() { return false; }

  default boolean isTemporary() { return false; }
}
