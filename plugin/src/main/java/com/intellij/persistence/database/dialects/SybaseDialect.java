package com.intellij.persistence.database.dialects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sybase: standard SQL forms, told apart by the product name its driver reports.
 */
public class SybaseDialect extends GenericDialect {
  public static final SybaseDialect INSTANCE = new SybaseDialect();

  public boolean supportsProduct(@Nullable final String databaseProductName, @NotNull final String databaseProductVersion) {
    return databaseProductName != null && databaseProductName.toLowerCase().contains("adaptive server");
  }

  @NotNull
  public String getDisplayName() {
    return "Sybase";
  }
}
