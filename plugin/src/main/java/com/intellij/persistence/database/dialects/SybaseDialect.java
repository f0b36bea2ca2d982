package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DdlBuilder;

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

  /** Sybase drops a primary key by its constraint name: ALTER TABLE ... DROP CONSTRAINT name. */
  @NotNull
  public DdlBuilder sqlDropPrimaryKey(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableKeyInfo keyInfo) {
    return DialectUtils.getDropPrimaryKeySQL(builder, keyInfo, true, false, this);
  }
}
