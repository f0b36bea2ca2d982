// Stand-in for the database plug-in's ImportManager: the settings and statement texts of one import.
package com.intellij.database.dbimport;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.util.DdlBuilder;

import java.util.List;

public abstract class ImportManager {
  public static DdlBuilder createConfiguredBuilder(ImportInfo.Context context) {
    return new DdlBuilder();
  }

  public abstract DatabaseDialectEx getDialect();

  public abstract boolean shouldUseTransactions();

  public abstract boolean shouldUseBatches();

  public abstract boolean shouldUseSavepoints();

  public abstract int getLinesPerStatement();

  public abstract List<String> getFastModeOnQueries(ImportInfo info);

  public abstract List<String> getFastModeOffQueries(ImportInfo info);

  public abstract String getInsertStatement(ImportInfo info, int lines);

  public abstract String getLockQuery(ImportInfo info);
}
