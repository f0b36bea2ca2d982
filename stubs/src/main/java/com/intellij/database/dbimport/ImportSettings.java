// Stand-in for the database plug-in's ImportSettings: remembers an import's options for the next import into a server of that kind; nothing is kept here.
package com.intellij.database.dbimport;

import com.intellij.database.dialects.DatabaseDialectEx;

public final class ImportSettings {
  public static void store(ImportInfo info, DatabaseDialectEx dialect, String databaseVersion) {
  }
}
