/*
 * Declares the contract each server dialect fulfils. Builder methods take a DdlBuilder, append
 * their fragment or statement, and hand a builder back, so calls chain. The quote pair and
 * getTypeName are what DialectUtils reads back from a dialect to decide quoting and to write
 * column types. Each supports* flag pairs with a method: GenericDialect reports false for view and
 * procedure definitions and throws UnsupportedOperationException from the matching methods, so
 * callers check the flag first.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DatabaseTypedElementInfo;
import com.intellij.persistence.database.DdlBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * How one database server writes DDL and DML: quoting, type names, and the statements the console and
 * the database view generate.
 */
public interface DatabaseDialect {
  @NotNull
  String getDisplayName();

  /**
   * Together with closeQuote, this sets the exact form DialectUtils.stripQuotesFromIdentifier
   * checks for: a written name counts as quoted only if it is open quote, raw name, close quote.
   */
  char openQuote();

  char closeQuote();

  /**
   * Used for column definitions in DialectUtils and for parameter and return types in
   * GenericDialect.sqlDefineProcedure.
   */
  @NotNull
  String getTypeName(@NotNull DatabaseTypedElementInfo column);

  @NotNull
  DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @NotNull DatabaseElementInfo qualifier);

  /**
   * constraintsAtEnd chooses, as in DialectUtils.getCreateTableSQL, whether foreign keys close
   * each table body or follow all tables as ALTER TABLE statements.
   */
  @NotNull
  DdlBuilder sqlCreateTable(@NotNull DdlBuilder builder, @NotNull List<DatabaseTableLongInfo> tables, boolean constraintsAtEnd);

  /**
   * singlePk true makes this column carry PRIMARY KEY itself; getCreateTableSQL passes true only
   * for the one column of a single-column key when constraints are not at the end.
   */
  DdlBuilder sqlDefineColumn(DdlBuilder builder, DatabaseColumnInfo column, boolean singlePk);

  @NotNull
  DdlBuilder sqlDefinePrimaryKey(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo primaryKey);

  /**
   * getCreateTableSQL always passes false for matchFull.
   */
  DdlBuilder sqlDefineForeignKey(DdlBuilder builder, DatabaseForeignKeyInfo foreignKey, boolean matchFull);

  @NotNull
  DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo indexInfo, @NotNull String modifierString,
                            @NotNull String locationString, @NotNull String postModifierString);

  @NotNull
  DdlBuilder sqlInsertInto(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull List<String> columns,
                           @NotNull String insertedExpressions);

  @NotNull
  DdlBuilder sqlDropTable(@NotNull DdlBuilder builder, @NotNull DatabaseTableLongInfo table, boolean cascade, boolean isMaterializedView);

  @NotNull
  DdlBuilder sqlAddColumnAutoIncrement(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column);

  boolean supportsViewDefinition();

  @NotNull
  String sqlViewDefinition(DatabaseElementInfo viewInfo);

  boolean supportsProcedureDefinition();

  @NotNull
  String sqlProcedureDefinition(DatabaseProcedureInfo procedureInfo);

  boolean supportsAccessMethods();

  boolean supportsCheckOptionsForViews();

  String[] getIndexAccessMethodsTypes();

  String[] getIndexStorageOptions();

  boolean supportsCorrelatedSubQuery();
}
