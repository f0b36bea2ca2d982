// Stand-in for the database plug-in's DatabaseDataKeys: user-data keys for the data source and search path of a file.
package com.intellij.database;

import com.intellij.database.psi.DbDataSource;
import com.intellij.database.vfs.SearchPath;
import com.intellij.openapi.util.Key;

public final class DatabaseDataKeys {
  public static final Key<DbDataSource> DATA_SOURCE_KEY = Key.create("DATA_SOURCE_KEY");
  public static final Key<SearchPath> SEARCH_PATH_KEY = Key.create("SEARCH_PATH_KEY");

  private DatabaseDataKeys() {
  }
}
