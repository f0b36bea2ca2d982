// Stand-in for the database plug-in's ImportInfo: what is imported into which table, and how.
package com.intellij.database.dbimport;

import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasTable;
import com.intellij.database.remote.jdbc.ColumnInfo;

import java.util.List;

public interface ImportInfo {
  interface Context {
    Object getDataSource();

    DatabaseDialectEx getDialect();
  }

  interface Cache {
    List<ColumnInfo> getColumnInfos();
  }

  Context getContext();

  DasTable getTable();

  List<? extends ColumnDescriptor> getConsumers();

  void setConsumers(List<ColumnDescriptor> consumers);

  boolean shouldLockTable();

  Cache cache();
}
