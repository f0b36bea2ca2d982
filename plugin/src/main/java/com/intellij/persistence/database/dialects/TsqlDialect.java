package com.intellij.persistence.database.dialects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SQL Server: standard SQL forms, told apart by the product name its driver reports.
 */
public class TsqlDialect extends GenericDialect {
  public static final TsqlDialect INSTANCE = new TsqlDialect();

  public boolean supportsProduct(@Nullable final String databaseProductName, @NotNull final String databaseProductVersion) {
    return databaseProductName != null && databaseProductName.toLowerCase().contains("microsoft sql server");
  }

  @NotNull
  public String getDisplayName() {
    return "SQL Server";
  }
}
