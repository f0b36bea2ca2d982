package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.dialects.DatabaseDialect;

import org.jetbrains.annotations.NotNull;

/**
 * A data source element that knows the dialect of the server behind it.
 */
public abstract class DbDataSourceElementImpl implements DbDataSourceElement {
  private final DatabaseDialect myDialect;

  protected DbDataSourceElementImpl(@NotNull DatabaseDialect dialect) {
    myDialect = dialect;
  }

  @NotNull
  public DatabaseDialect getDatabaseDialect() {
    return myDialect;
  }
}
