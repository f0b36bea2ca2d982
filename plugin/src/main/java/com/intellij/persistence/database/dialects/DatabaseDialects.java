package com.intellij.persistence.database.dialects;

import java.util.List;

/**
 * The dialects the console and the database view can pick for a data source.
 */
public final class DatabaseDialects {
  private DatabaseDialects() {
  }

  public static List<DatabaseDialect> getSupportedDialects() {
    return List.of(SqliteDialect.INSTANCE, PostgresqlDialect.INSTANCE, TsqlDialect.INSTANCE, SybaseDialect.INSTANCE);
  }
}
