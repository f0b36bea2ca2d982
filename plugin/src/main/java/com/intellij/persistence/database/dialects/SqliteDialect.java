/*
 * Reports SQLite's DDL capabilities to the database layer and builds the statements it can
 * produce. Each supportsX method returns a fixed boolean, and where that answer is false the
 * matching sqlX method throws UnsupportedOperationException with a message from
 * DialectUtils.getUnsupportedMessage, so callers should check the flag before asking for SQL.
 * Supported operations hand the caller's DdlBuilder to shared DialectUtils generators and return
 * the builder they get back. Options the caller passes, such as cascade flags, modifiers or
 * postfixes, are often dropped and replaced by fixed values. The class declares no fields of its
 * own beyond the static INSTANCE.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.util.ArrayUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqliteDialect extends AbstractDatabaseDialect {
  /**
   * A shared ready-made instance, though the constructor is public, so other instances can still
   * be created.
   */
  public static final SqliteDialect INSTANCE = new SqliteDialect();

  /**
   * Each instance builds its own SqliteTypeHelper and passes it to the AbstractDatabaseDialect
   * constructor.
   */
  public SqliteDialect() {
    super(new TypeHelper.SqliteTypeHelper());
  }

  /**
   * Matches on a case-insensitive substring of the product name, so "SQLite" lower-cases to
   * "sqlite" and gives true, as would any longer name containing it. A null name gives false, and
   * the version argument is never read.
   */
  public boolean supportsProduct(@Nullable final String databaseProductName, @NotNull final String databaseProductVersion) {
    return databaseProductName != null && databaseProductName.toLowerCase().contains("sqlite");
  }

  @NotNull
  public String getDisplayName() {
    return "SQLite";
  }

  public boolean supportsColumnComment() {
    return false;
  }

  @NotNull
  public DdlBuilder sqlAlterColumnComment(@NotNull final DdlBuilder builder, @NotNull final DatabaseColumnInfo databaseColumnInfo) throws UnsupportedOperationException {
    // The integer is passed unchanged to DialectUtils.getUnsupportedMessage together with this
    // dialect, which builds the exception text.
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 0));
  }

  public boolean supportsAlterColumnNull() {
    return false;
  }

  @NotNull
  public DdlBuilder sqlAlterColumnNullable(@NotNull final DdlBuilder builder,
                                           @NotNull final DatabaseColumnInfo databaseColumnInfo) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 4));
  }

  public boolean supportsRenameColumn() {
    return false;
  }

  @NotNull
  public DdlBuilder sqlAlterColumnName(@NotNull final DdlBuilder builder,
                                       @NotNull final DatabaseColumnInfo fromColumn,
                                       @NotNull final String toName) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 3));
  }

  public boolean supportsAlterColumnType() {
    return false;
  }

  @NotNull
  public DdlBuilder sqlAlterColumnType(@NotNull final DdlBuilder builder,
                                       @NotNull final DatabaseColumnInfo oldDefinition,
                                       @NotNull final DatabaseColumnInfo newDefinition) throws UnsupportedOperationException {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 5));
  }

  public boolean supportsAlterColumnDefault() {
    return false;
  }

  @NotNull
  public DdlBuilder sqlAlterColumnDefault(@NotNull final DdlBuilder builder, @NotNull final DatabaseColumnInfo columnInfo) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 1));
  }

  /**
   * No supports flag for dropping a primary key is declared in this class, yet this method throws
   * unconditionally, so every call ends in UnsupportedOperationException.
   */
  @NotNull
  public DdlBuilder sqlDropPrimaryKey(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableKeyInfo primaryKeyInfo) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 7));
  }

  /**
   * The capability answers are constants. None depends on the connected server version, since
   * supportsProduct is the only method given a version and it ignores it.
   */
  public boolean supportsSequence() {
    return false;
  }

  public boolean supportsTablespace() {
    return false;
  }

  /**
   * Index creation and dropping are offered, while access methods and storage options are reported
   * as empty further down.
   */
  public boolean supportsIndexes() {
    return true;
  }

  @Override
  public boolean supportsAccessMethods() {
    return false;
  }

  public boolean supportsAutoIncrement() {
    return false;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  public boolean supportsEmptyTables() {
    return false;
  }

  public boolean supportsMultipleRowInserts() {
    return false;
  }

  /**
   * Adding a column is the only column change this dialect generates. Renaming, retyping, changing
   * defaults or nullability, commenting and dropping columns all throw.
   */
  public boolean supportsAddColumn() {
    return true;
  }

  public boolean supportsAddForeignKeyConstraint() {
    return false;
  }

  public boolean supportsAddUniqueConstraint() {
    return false;
  }

  public boolean supportsAlterSequence() {
    return false;
  }

  public boolean supportsCreateIndex() {
    return true;
  }

  public boolean supportsCreateSequence() {
    return false;
  }

  public boolean supportsCreateView() {
    return true;
  }

  public boolean supportsDropConstraint() {
    return false;
  }

  public boolean supportsDropIndex() {
    return true;
  }

  public boolean supportsDropSequence() {
    return false;
  }

  public boolean supportsDropView() {
    return true;
  }

  /**
   * Tables can be renamed but views cannot: sqlRenameTable produces SQL while sqlRenameView
   * throws.
   */
  public boolean supportsRenameTable() {
    return true;
  }

  public boolean supportsRenameView() {
    return false;
  }

  public boolean supportsSequenceInformation() {
    return false;
  }

  public boolean supportsUpdate() {
    return true;
  }

  /**
   * Consistent with supportsAccessMethods returning false, this returns a shared empty array
   * rather than null, so callers can iterate over it without a null check.
   */
  @Override
  public String[] getIndexAccessMethodsTypes() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  @Override
  public String[] getIndexStorageOptions() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  @NotNull
  public DdlBuilder sqlRenameTable(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableInfo table, @NotNull final String newName) {
    // Generation is left entirely to DialectUtils, with this dialect passed along alongside the
    // table and new name.
    return DialectUtils.getRenameTableSQL(builder, table, newName, this);
  }

  @NotNull
  public DdlBuilder sqlCreateView(@NotNull final DdlBuilder builder,
                                  @NotNull final DatabaseTableInfo view,
                                  @NotNull final String selectStatement,
                                  @NotNull final String existsPostfix) {
    // existsPostfix is ignored and an empty string is passed in its place, so whatever the caller
    // supplies does not appear in the statement built here.
    return DialectUtils.getCreateViewSQL(builder, view, selectStatement, "", this);
  }

  @NotNull
  public DdlBuilder sqlRenameView(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableInfo table, @NotNull final String newName) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 11));
  }

  @NotNull
  public DdlBuilder sqlDropView(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableInfo view, final boolean cascade) {
    // The cascade flag is not forwarded; null goes in its place, so requests with cascade true or
    // false produce the same call to the generator.
    return DialectUtils.getDropViewSQL(builder, view, null, this);
  }

  @NotNull
  public DdlBuilder sqlCreateIndex(@NotNull final DdlBuilder builder,
                                   @NotNull final DatabaseTableKeyInfo indexInfo,
                                   @NotNull final String modifierString,
                                   @NotNull final String locationString,
                                   @NotNull final String postModifierString) {
    // The modifier, location and post-modifier strings are dropped. Only the index description and
    // this dialect reach the generator.
    return DialectUtils.getCreateIndexSQL(builder, indexInfo, this);
  }

  @NotNull
  public DdlBuilder sqlDropIndex(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableInfo table, @NotNull final String indexName,
                                 final boolean cascade) {
    // cascade is ignored: the generator always receives null and false for its extra arguments, so
    // both cascade values yield identical output.
    return DialectUtils.getDropIndexSQL(builder, table, indexName, null, false, this);
  }

  @NotNull
  public DdlBuilder sqlDropTable(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableLongInfo table,
                                 final boolean cascadeConstraints, final boolean isMaterializedView) {
    // Both cascadeConstraints and isMaterializedView are ignored. The generator always gets false
    // flags and an empty string, so dropping a materialized view goes through the same call as
    // dropping a plain table.
    return DialectUtils.getTableDropSQL(builder, table, false, false, false, "", false, this);
  }

  @NotNull
  public DdlBuilder sqlCreateSequence(@NotNull final DdlBuilder builder,
                                      @NotNull final DatabaseTableInfo sequenceName,
                                      @NotNull final String inc,
                                      @NotNull final String minStr,
                                      @NotNull final String maxStr,
                                      @NotNull final String startStr,
                                      @NotNull final String cacheStr,
                                      final boolean cycle) {
    // All four sequence methods throw, in line with supportsSequence, supportsCreateSequence,
    // supportsAlterSequence, supportsDropSequence and supportsSequenceInformation all returning
    // false.
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 15));
  }

  public boolean supportsDropColumn() {
    return false;
  }

  @NotNull
  public DdlBuilder sqlAlterSequence(@NotNull final DdlBuilder builder,
                                     @NotNull final DatabaseTableInfo sequenceName,
                                     @NotNull final String inc,
                                     @NotNull final String minStr,
                                     @NotNull final String maxStr,
                                     @NotNull final String restartStr,
                                     @NotNull final String cacheStr,
                                     final boolean cycle) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 16));
  }

  @NotNull
  public DdlBuilder sqlSequenceInformation(@NotNull final DdlBuilder builder,
                                           @NotNull final DatabaseTableInfo sequenceInfo) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 17));
  }

  @NotNull
  public DdlBuilder sqlDropSequence(@NotNull final DdlBuilder builder,
                                    @NotNull final DatabaseTableInfo sequenceName,
                                    final boolean checkExistence) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 18));
  }

  @NotNull
  public DdlBuilder sqlAddForeignKey(@NotNull final DdlBuilder builder,
                                     @NotNull final DatabaseForeignKeyInfo foreignKeyInfo,
                                     final boolean buildKeyFromIndex,
                                     final boolean createIndexOnKeyExecution) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 19));
  }

  @NotNull
  public DdlBuilder sqlAddUniqueConstraint(@NotNull final DdlBuilder builder,
                                           @NotNull final DatabaseTableInfo table,
                                           @NotNull final String constraintName,
                                           @NotNull final List<DatabaseColumnInfo> columns) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 20));
  }

  @NotNull
  public DdlBuilder sqlAddColumnAutoIncrement(@NotNull final DdlBuilder builder,
                                              @NotNull final DatabaseColumnInfo column) {
    // Both overloads pass the same message argument, and the overload taking fallBackSequenceName
    // never uses it.
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 21));
  }

  @NotNull
  public DdlBuilder sqlAddColumnAutoIncrement(@NotNull final DdlBuilder builder,
                                              @NotNull final DatabaseColumnInfo column,
                                              @NotNull final String fallBackSequenceName) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 21));
  }

  @NotNull
  public DdlBuilder sqlDropColumn(@NotNull final DdlBuilder builder, @NotNull final DatabaseColumnInfo column) throws UnsupportedOperationException {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 2));
  }

  @NotNull
  public DdlBuilder sqlDropForeignKey(@NotNull final DdlBuilder builder,
                                      @NotNull final String constraintName,
                                      @NotNull final DatabaseTableInfo table) {
    // Dropping foreign keys and other constraints is refused, matching supportsDropForeignKey and
    // supportsDropConstraint returning false.
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 28));
  }

  @NotNull
  public DdlBuilder sqlDropConstraint(@NotNull final DdlBuilder builder,
                                      @NotNull final DatabaseTableLongInfo table,
                                      @NotNull final String constraintName) {
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 22));
  }

  @NotNull
  public DdlBuilder sqlAddColumn(@NotNull final DdlBuilder builder, @NotNull final DatabaseColumnInfo column) {
    // Quote-constraint suppression is switched on before getAddColumnSQL writes the column
    // definition, so it applies to that output. It is switched off again on the returned builder,
    // so the setting does not carry over to whatever the caller builds next with it.
    builder.suppressQuoteConstraints(true);
    return DialectUtils.getAddColumnSQL(builder,
                                        column,
                                        this,
                                        true,
                                        true,
                                        true).suppressQuoteConstraints(false);
  }

  public boolean supportsViewDefinition() {
    return false;
  }

  @NotNull
  public String sqlViewDefinition(final DatabaseElementInfo viewInfo) {
    // Throws in line with supportsViewDefinition returning false, so view text cannot be fetched
    // through this dialect.
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 25));
  }

  public boolean supportsProcedureDefinition() {
    return false;
  }

  @NotNull
  public String sqlProcedureDefinition(final DatabaseProcedureInfo viewInfo) {
    // Throws in line with supportsProcedureDefinition returning false.
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 27));
  }

  @NotNull
  public DdlBuilder qualifiedIdentifier(final DdlBuilder builder,
                                        @NotNull final String identifier,
                                        @NotNull final DatabaseElementInfo qualifier) {
    // The qualifier is ignored and only the bare identifier is written through the builder with
    // this dialect. For example, a table "t" under any schema qualifier is emitted as just "t".
    return builder.identifier(identifier, this);
  }

  @Override
  public boolean supportsCorrelatedSubQuery() {
    return false;
  }

  public boolean supportsDropForeignKey() {
    return false;
  }
}
