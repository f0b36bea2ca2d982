package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PostgreSQL: standard SQL forms, told apart by the product name its driver reports.
 */
public class PostgresqlDialect extends GenericDialect {
  public static final PostgresqlDialect INSTANCE = new PostgresqlDialect();

  public boolean supportsProduct(@Nullable final String databaseProductName, @NotNull final String databaseProductVersion) {
    return databaseProductName != null && databaseProductName.toLowerCase().contains("postgres");
  }

  @NotNull
  public String getDisplayName() {
    return "PostgreSQL";
  }

  /** PostgreSQL drops a primary key by its constraint name: ALTER TABLE ... DROP CONSTRAINT name. */
  @NotNull
  public DdlBuilder sqlDropPrimaryKey(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableKeyInfo keyInfo) {
    return DialectUtils.getDropPrimaryKeySQL(builder, keyInfo, true, false, this);
  }
}
