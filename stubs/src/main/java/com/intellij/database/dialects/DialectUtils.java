// Stand-in for the database plug-in's DialectUtils: the DDL pieces the server dialects share, written as plain statement text.
package com.intellij.database.dialects;

import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasTableChild;
import com.intellij.database.util.DdlBuilder;
import com.intellij.sql.dialects.SqlLanguageDialect;

import java.util.List;

public final class DialectUtils {
  private DialectUtils() {
  }

  public static String toHexString(byte[] value) {
    StringBuilder b = new StringBuilder(value.length * 2);
    for (byte v : value) b.append(Character.forDigit((v >> 4) & 0xF, 16)).append(Character.forDigit(v & 0xF, 16));
    return b.toString().toUpperCase();
  }

  /** A name that needs no quotes is written bare even where the builder quoted it. */
  public static String stripQuotesFromIdentifier(AbstractDatabaseDialect dialect, String name, String written) {
    String quoted = dialect.openQuote() + name + dialect.closeQuote();
    return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? written.replace(quoted, name) : written;
  }

  /** The statements as one script. */
  public static String sqlConcat(List<String> statements) {
    return String.join(";\n", statements) + (statements.isEmpty() ? "" : ";");
  }

  public static DdlBuilder addNullabilityClause(DdlBuilder builder, DasColumn column, boolean explicitNull) {
    if (column.isNotNull()) builder.space().keywords("NOT", "NULL");
    else if (explicitNull) builder.space().keyword("NULL");
    return builder;
  }

  public static DdlBuilder addDefaultClauseIfNeeded(DdlBuilder builder, DasColumn column, String keyword) {
    String value = column.getDefault();
    if (value != null && !value.isEmpty()) builder.space().keyword(keyword).space().plain(value);
    return builder;
  }

  public static DdlBuilder addCommentClauseIfNeeded(DdlBuilder builder, DasColumn column, SqlLanguageDialect language) {
    String comment = column.getComment();
    if (comment != null && !comment.isEmpty()) builder.space().keyword("COMMENT").space().literal(literal(language, comment));
    return builder;
  }

  public static DdlBuilder getColumnDefinitionSQL(DdlBuilder builder, DasColumn column, boolean singlePk) {
    builder.columnRef(column).space().type(column);
    addDefaultClauseIfNeeded(builder, column, "DEFAULT");
    addNullabilityClause(builder, column, false);
    if (singlePk) builder.space().keywords("PRIMARY", "KEY");
    return builder;
  }

  public static DdlBuilder getAddColumnSQL(DdlBuilder builder, DasColumn column, boolean columnKeyword, boolean withDefault,
                                           boolean withNullability) {
    return getAddColumnSQL(builder, column, columnKeyword, withDefault, withNullability, null);
  }

  /** ALTER TABLE ... ADD [COLUMN] with the column's definition; a given type replaces the column's own. */
  public static DdlBuilder getAddColumnSQL(DdlBuilder builder, DasColumn column, boolean columnKeyword, boolean withDefault,
                                           boolean withNullability, String typeOverride) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable()).space().keyword("ADD").space();
    if (columnKeyword) builder.keyword("COLUMN").space();
    builder.columnRef(column).space();
    if (typeOverride != null) builder.type(typeOverride);
    else builder.type(column);
    if (withDefault) addDefaultClauseIfNeeded(builder, column, "DEFAULT");
    if (withNullability) addNullabilityClause(builder, column, false);
    return builder;
  }

  public static DdlBuilder getColumnDropSQL(DdlBuilder builder, DasColumn column) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable()).space().keywords("DROP", "COLUMN").space()
      .columnRef(column);
  }

  /** SET DEFAULT with the column's default, or DROP DEFAULT when it has none. */
  public static DdlBuilder getColumnDefaultAlterOrDropSQL(DdlBuilder builder, DasColumn column) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable()).space().keywords("ALTER", "COLUMN").space()
      .columnRef(column).space();
    String value = column.getDefault();
    return value == null || value.isEmpty() ? builder.keywords("DROP", "DEFAULT") : builder.keywords("SET", "DEFAULT").space().plain(value);
  }

  public static DdlBuilder getColumnNameAlterSQL(DdlBuilder builder, DasColumn from, String toName, String alterClause, String toClause) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(from.getTable()).space().keyword(alterClause).space().columnRef(from)
      .space().keyword(toClause).space().newName(toName);
  }

  /** COMMENT ON COLUMN; a missing comment is written as NULL where that drops it, else as an empty string. */
  public static DdlBuilder getColumnCommentAlterSQL(DdlBuilder builder, DasColumn column, boolean droppedByNull, SqlLanguageDialect language) {
    String comment = column.getComment();
    builder.keywords("COMMENT", "ON", "COLUMN").space().qualifiedRef(column).space().keyword("IS").space();
    return comment == null && droppedByNull ? builder.keyword("NULL") : builder.literal(literal(language, comment == null ? "" : comment));
  }

  public static DdlBuilder getTableDropSQL(DdlBuilder builder, DasTable table, boolean tableKeyword, boolean cascade, boolean dropType,
                                           String cascadeClause, boolean ifExists) {
    builder.keyword("DROP").space();
    if (tableKeyword) builder.keyword("TABLE").space();
    if (ifExists) builder.keywords("IF", "EXISTS").space();
    builder.qualifiedRef(table);
    if (cascade && !cascadeClause.isEmpty()) builder.space().keyword(cascadeClause);
    return builder;
  }

  public static DdlBuilder getDropViewSQL(DdlBuilder builder, DasTable view, boolean cascade) {
    builder.keywords("DROP", "VIEW").space().qualifiedRef(view);
    return cascade ? builder.space().keyword("CASCADE") : builder;
  }

  public static DdlBuilder getRenameTableSQL(DdlBuilder builder, DasTable table, String newName) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("RENAME", "TO").space().newName(newName);
  }

  public static DdlBuilder sqlDropProcedure(DdlBuilder builder, DasRoutine routine, boolean ifExists) {
    builder.keywords("DROP", routine.getRoutineKind() == DasRoutine.Kind.FUNCTION ? "FUNCTION" : "PROCEDURE").space();
    if (ifExists) builder.keywords("IF", "EXISTS").space();
    return builder.qualifiedRef(routine);
  }

  public static DdlBuilder getAddPrimaryKeySQL(DdlBuilder builder, DasTableChild pk, boolean named) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(pk.getTable()).space().keyword("ADD").space();
    if (named && pk.getName() != null) builder.keyword("CONSTRAINT").space().constraintRef(pk, pk.getName()).space();
    builder.keywords("PRIMARY", "KEY").space().symbol("(");
    return columnList(builder, pk).symbol(")");
  }

  public static DdlBuilder getDropPrimaryKeySQL(DdlBuilder builder, DasTableChild pk, boolean byName, boolean cascade) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(pk.getTable()).space().keyword("DROP").space();
    if (byName) builder.keyword("CONSTRAINT").space().constraintRef(pk, pk.getName());
    else builder.keywords("PRIMARY", "KEY");
    return cascade ? builder.space().keyword("CASCADE") : builder;
  }

  public static DdlBuilder getAddUniqueConstraintSQL(DdlBuilder builder, DasTable table, DasObject constraint, String constraintName,
                                                     List<DasColumn> columns) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keyword("ADD").space();
    if (!constraintName.isEmpty()) builder.keyword("CONSTRAINT").space().constraintRef(constraint, constraintName).space();
    builder.keyword("UNIQUE").space().symbol("(");
    return appendColumnList(builder, columns).symbol(")");
  }

  public static DdlBuilder getDropConstraintSQL(DdlBuilder builder, DasTable table, DasObject constraint, String constraintName) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table).space().keywords("DROP", "CONSTRAINT").space()
      .constraintRef(constraint, constraintName);
  }

  /** ALTER TABLE ... ADD [CONSTRAINT name] FOREIGN KEY ...; the index option is the dialect's own business. */
  public static DdlBuilder getAddForeignKeyConstraintSQL(DdlBuilder builder, DasForeignKey key, boolean matchFull, boolean addIndex,
                                                         AbstractDatabaseDialect dialect) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(key.getTable()).space().keyword("ADD").space();
    if (key.getName() != null && !key.getName().isEmpty()) builder.keyword("CONSTRAINT").space().constraintRef(key, key.getName()).space();
    return foreignKeyTail(builder, key, DasForeignKey.Deferrability.NOT_DEFERRABLE, matchFull, null, null);
  }

  /** FOREIGN KEY (columns) REFERENCES table (columns), MATCH FULL, the referential actions and the deferrability. */
  public static DdlBuilder foreignKeyTail(DdlBuilder builder, DasForeignKey key, DasForeignKey.Deferrability deferrability,
                                          boolean matchFull, String onDelete, String onUpdate) {
    builder.keywords("FOREIGN", "KEY").space().symbol("(");
    columnList(builder, key).symbol(")").space().keyword("REFERENCES").space();
    DasTable ref = key.getRefTable();
    if (ref != null) builder.qualifiedRef(ref).space();
    builder.symbol("(");
    appendNames(builder, key.getRefColumnNames()).symbol(")");
    if (matchFull) builder.space().keywords("MATCH", "FULL");
    if (onDelete != null) builder.space().keywords("ON", "DELETE").space().keyword(onDelete);
    if (onUpdate != null) builder.space().keywords("ON", "UPDATE").space().keyword(onUpdate);
    if (deferrability == DasForeignKey.Deferrability.INITIALLY_DEFERRED) builder.space().keywords("DEFERRABLE", "INITIALLY", "DEFERRED");
    else if (deferrability == DasForeignKey.Deferrability.INITIALLY_IMMEDIATE) builder.space().keywords("DEFERRABLE", "INITIALLY", "IMMEDIATE");
    return builder;
  }

  public static DdlBuilder appendColumnList(DdlBuilder builder, List<DasColumn> columns) {
    boolean first = true;
    for (DasColumn column : columns) {
      if (!first) builder.symbol(",").space();
      first = false;
      builder.columnRef(column);
    }
    return builder;
  }

  /** The names of the key's or index's columns, comma separated. */
  public static DdlBuilder columnList(DdlBuilder builder, DasTableChild keyOrIndex) {
    return appendNames(builder, keyOrIndex.getColumnNames());
  }

  private static String literal(SqlLanguageDialect language, String text) {
    return language != null ? language.asStringLiteral(text) : "'" + text.replace("'", "''") + "'";
  }

  private static DdlBuilder appendNames(DdlBuilder builder, List<String> names) {
    boolean first = true;
    for (String name : names) {
      if (!first) builder.symbol(",").space();
      first = false;
      builder.identifier(name);
    }
    return builder;
  }
}
