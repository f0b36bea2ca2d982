/*
 * Provides default SQL generation for a database dialect. Most statement methods append tokens to
 * a caller-supplied DdlBuilder, either directly or by delegating to DialectUtils with this dialect
 * passed back in. Every capability flag here returns true, and both quote characters default to
 * the double quote, so a subclass overrides only what differs. Type names come from the TypeHelper
 * given to the constructor, with SQLUtil's JDBC name as the fallback.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DatabaseTypedElementInfo;
import com.intellij.persistence.database.DdlBuilder;

import java.sql.Types;
import java.util.List;

import org.jetbrains.annotations.NotNull;

abstract class AbstractDatabaseDialect implements DatabaseDialect {
  /**
   * Maps a JDBC type code plus length and precision to a dialect type name; a null result makes
   * getTypeName fall back to SQLUtil.
   */
  private final TypeHelper myTypeHelper;

  protected AbstractDatabaseDialect(final TypeHelper typeHelper) {
    myTypeHelper = typeHelper;
  }

  @NotNull
  public DdlBuilder sqlAddColumnAutoIncrement(@NotNull DdlBuilder ddlBuilder, @NotNull DatabaseColumnInfo column, @NotNull String sequenceName) {
    // In this default the sequence name is ignored, and the call falls through to the two-argument
    // overload.
    return sqlAddColumnAutoIncrement(ddlBuilder, column);
  }

  @NotNull
  public DdlBuilder sqlAddPrimaryKey(@NotNull DdlBuilder ddlBuilder, @NotNull DatabaseTableKeyInfo pk) {
    return DialectUtils.getAddPrimaryKeySQL(ddlBuilder, pk, false, this);
  }

  @NotNull
  public DdlBuilder sqlDropColumn(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) throws UnsupportedOperationException {
    builder.keywords("ALTER","TABLE").space();
    builder.qualifiedRef(column.getTable(), this).space();
    builder.keyword("DROP").space();
    // The marker records where the column reference starts so that only the text written by
    // columnRef can be pulled back out and rewritten.
    final DdlBuilder.Marker mark = builder.mark();
    builder.columnRef(column, this);
    // The extracted reference is replaced by what stripQuotesFromIdentifier returns for the column
    // name and that text, so the DROP clause carries that form rather than the raw columnRef
    // output.
    mark.replace(DialectUtils.stripQuotesFromIdentifier(this, column.getName(), mark.extract()));
    return builder;
  }

  @NotNull
  public DdlBuilder sqlCreateTable(@NotNull DdlBuilder ddlBuilder, @NotNull List<DatabaseTableLongInfo> tables, boolean constraintsAtEnd) {
    return DialectUtils.getCreateTableSQL(ddlBuilder, tables, constraintsAtEnd, this);
  }

  public DdlBuilder sqlDefineForeignKey(DdlBuilder ddlBuilder, DatabaseForeignKeyInfo foreignKey, final boolean matchFull) {
    // matchFull is not forwarded; the helper gets fixed null and false arguments for every
    // optional part of the key tail.
    return DialectUtils.foreignKeyTail(ddlBuilder, foreignKey, null, false, null, null, this);
  }

  public DdlBuilder sqlDefineColumn(DdlBuilder ddlBuilder, DatabaseColumnInfo column, final boolean singlePk) {
    return DialectUtils.getColumnDefinitionSQL(ddlBuilder, column, singlePk, this);
  }

  public boolean supportsDropProcedure() {
    return true;
  }

  @NotNull
  public DdlBuilder sqlDropProcedure(@NotNull DdlBuilder ddlBuilder, @NotNull DatabaseProcedureInfo procedure) {
    final List<? extends DatabaseProcedureInfo.Prototype> params = procedure.getPrototypes();
    // A procedure with no prototypes produces no text, and the builder is returned untouched.
    if (params.isEmpty()) return ddlBuilder;
    final DatabaseProcedureInfo.Prototype prototype = params.get(0);
    // Only the first prototype decides the keyword. A null return type gives "DROP PROCEDURE
    // name", while a prototype returning a value gives "DROP FUNCTION name".
    final String procKeyword = prototype.getReturnType() == null ? "PROCEDURE" : "FUNCTION";

    ddlBuilder.keyword("DROP").space().keyword(procKeyword);
    ddlBuilder.space();
    ddlBuilder.qualifiedRef(procedure, this);
    return ddlBuilder;
  }

  @NotNull
  public DdlBuilder sqlDropForeignKey(@NotNull DdlBuilder ddlBuilder, @NotNull String foreignKey, @NotNull DatabaseTableInfo table) {
    return DialectUtils.getDropForeignKeySQL(ddlBuilder, foreignKey, table, this);
  }

  @NotNull
  public DdlBuilder sqlInsertInto(@NotNull DdlBuilder ddlBuilder,
                                  @NotNull DatabaseTableInfo table,
                                  @NotNull List<String> columns,
                                  @NotNull String insertedExpressions) {
    return DialectUtils.getInsertIntoSQL(ddlBuilder, table, columns, insertedExpressions, this);
  }

  @NotNull
  public String getLengthFunction() {
    return "length";
  }

  @NotNull
  public String getMaxFunction() {
    return "max";
  }

  @NotNull
  public String getNullColumnString() {
    return "";
  }

  /**
   * Identity by default: a length of 10 yields 10 precision digits. Dialects that count digits
   * differently override this, and getTypeName picks up the change.
   */
  public int getPrecisionDigits(int length) {
    return length;
  }

  @NotNull
  public DdlBuilder sqlDropTable(@NotNull final DdlBuilder builder, @NotNull DatabaseTableLongInfo table, boolean cascade, final boolean isMaterializedView) {
    // isMaterializedView is ignored. The cascade flag is forwarded with "CASCADE" as the keyword
    // the helper may append.
    return DialectUtils.getTableDropSQL(builder, table, true, cascade, false, "CASCADE", false, this);
  }

  @NotNull
  public String getTypeName(@NotNull DatabaseTypedElementInfo column) {
    final int length = column.getLength();
    final int type = column.getJdbcType();
    final int precision = getPrecisionDigits(length);
    // Types.OTHER marks a vendor-specific type, so the native SQL type name is mapped instead.
    // With the base getJavaTypeForNativeType this still yields OTHER.
    final int jdbcType = type == Types.OTHER ? getJavaTypeForNativeType(column.getSqlType()) : type;
    // Both the precision derived from the length and the column's own precision are passed, so the
    // helper can choose either.
    final String typeName = myTypeHelper.getTypeName(jdbcType, length, precision, column.getPrecision());
    if (typeName != null) {
      return typeName;
    }
    return SQLUtil.getJdbcTypeName(column);
  }

  public int getJavaTypeForNativeType(@NotNull final String sqlTypeName) {
    return Types.OTHER;
  }

  @NotNull
  public DdlBuilder sqlUpdate(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableInfo table,
                              @NotNull final List<String> setColumns, @NotNull final List<String> setValues,
                              @NotNull final List<String> from, @NotNull final List<String> wherePairs, @NotNull final List<String> whereValues) {
    // An empty FROM list is passed as its own flag. The table goes by its plain name, not a
    // qualified reference.
    return DialectUtils.getUpdateSQL(builder, from.isEmpty(), true, table.getName(), setColumns, setValues, from, wherePairs, whereValues, this);
  }

  public boolean supportsCreateTable() {
    return true;
  }

  public boolean supportsDropColumn() {
    return true;
  }

  public boolean supportsInsertInto() {
    return true;
  }

  public boolean supportsSchemasInTableDefinition() {
    return true;
  }

  public char closeQuote() {
    return '"';
  }

  public char openQuote() {
    return '"';
  }

  public boolean supportsSubSecondTimestamps() {
    return true;
  }

  public boolean supportsAddPrimaryKey() {
    return true;
  }

  public boolean supportsDropPrimaryKey() {
    return true;
  }

  public String getBinaryLiteralString(@NotNull byte[] value) {
    final StringBuilder result = new StringBuilder();
    // The hex digits are wrapped in single quotes with no prefix. An empty array gives a pair of
    // quotes around whatever toHexString returns for it.
    result.append("'").append(DialectUtils.toHexString(value)).append("'");
    return result.toString();
  }

  @NotNull
  public DdlBuilder sqlDropPrimaryKey(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableKeyInfo keyInfo) {
    return DialectUtils.getDropPrimaryKeySQL(builder, keyInfo, false, false, this);
  }

  public boolean supportsDropForeignKey() {
    return true;
  }

  @NotNull
  public DdlBuilder sqlDefinePrimaryKey(@NotNull final DdlBuilder builder, @NotNull final DatabaseTableKeyInfo primaryKey) {
    builder.keywords("PRIMARY", "KEY").space().symbol("(");
    // The separator goes before every name except the first. For columns ["id", "code"] the output
    // is PRIMARY KEY (id, code), with each name written through constraintRef.
    boolean first = true;
    for (String pk : primaryKey.getColumnNames()) {
      if (first) {
        first = false;
      } else {
        builder.symbol(",").space();
      }
      builder.constraintRef(pk, this);
    }
    builder.symbol(")");
    return builder;
  }
}
