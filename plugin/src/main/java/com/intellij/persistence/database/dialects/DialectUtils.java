/*
 * Builds shared SQL text by appending tokens to a DdlBuilder and returning it, with the passed
 * dialect supplying quote handling, type names and the column and key clauses. getCreateTableSQL
 * is the main path: it calls the dialect's sqlDefineColumn, sqlDefinePrimaryKey and
 * sqlDefineForeignKey, which a dialect can answer with getColumnDefinitionSQL,
 * getAddPrimaryKeySQL's key body and foreignKeyTail. Booleans and clause strings from the caller
 * choose between statement variants such as DROP CONSTRAINT versus DROP PRIMARY KEY, IF EXISTS, a
 * cascade keyword or ON table. All output state lives in the builder; the class itself holds only
 * two constant lookup tables.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseForeignKeyInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.TableType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The statement forms that most dialects share; a dialect passes itself in for quoting and type
 * names, and flags for the points where servers differ.
 */
public final class DialectUtils {
  /** Indexed by the operation codes the dialects pass to getUnsupportedMessage. */
  private static final String[] OPERATIONS = {
    "changing a column comment", "changing a column default", "dropping a column", "renaming a column",
    "changing column nullability", "changing a column type", "adding a primary key", "dropping a primary key",
    "creating a view", "dropping a view", "renaming a table", "renaming a view", "creating an index", "dropping an index",
    "dropping a table", "creating a sequence", "altering a sequence", "reading sequence information", "dropping a sequence",
    "adding a foreign key", "adding a unique constraint", "adding an auto-increment column", "dropping a constraint",
    "adding a column", "updating rows", "reading a view definition", "inserting rows", "reading a procedure definition",
    "dropping a foreign key"
  };

  /**
   * Static helpers only; no instances.
   */
  private DialectUtils() {
  }

  /**
   * Turns an operation code into its phrase from OPERATIONS; a code outside 0..28 falls back to a
   * generic phrase rather than failing. Example: GenericDialect passes 21, giving "Generic SQL
   * does not support adding an auto-increment column".
   */
  @NotNull
  public static String getUnsupportedMessage(@NotNull DatabaseDialect dialect, int operation) {
    String what = operation >= 0 && operation < OPERATIONS.length ? OPERATIONS[operation] : "this operation";
    return dialect.getDisplayName() + " does not support " + what;
  }

  @NotNull
  public static String toHexString(@NotNull byte[] value) {
    // Two hex digits per byte, high nibble first; the mask after the shift drops the sign bits a
    // negative byte carries. Example: byte -1 gives (-1 >> 4) & 0xF = 15 and -1 & 0xF = 15, so
    // "ff", upper-cased to "FF". An empty array gives an empty string.
    StringBuilder b = new StringBuilder(value.length * 2);
    for (byte v : value) {
      b.append(Character.forDigit((v >> 4) & 0xF, 16)).append(Character.forDigit(v & 0xF, 16));
    }
    return b.toString().toUpperCase();
  }

  /** Words that the SQL standard and the common servers reserve: such a name keeps its quotes. */
  private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
    "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CAST", "CHECK", "COLUMN", "CONSTRAINT", "CREATE",
    "CROSS", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT", "DELETE", "DESC", "DISTINCT",
    "DROP", "ELSE", "END", "EXCEPT", "EXISTS", "FALSE", "FETCH", "FOR", "FOREIGN", "FROM", "FULL", "GRANT", "GROUP", "HAVING",
    "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "LIMIT", "NOT", "NULL", "OFFSET", "ON",
    "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RIGHT", "SELECT", "SET", "SOME", "TABLE", "THEN", "TO", "TRUE", "UNION",
    "UNIQUE", "UPDATE", "USER", "USING", "VALUES", "WHEN", "WHERE", "WITH"));

  /**
   * A name that needs no quotes is written bare even when the builder quoted it: letters, digits and
   * underscores, not starting with a digit, no reserved word, and in one case (PostgreSQL folds an
   * unquoted name to lower case, so there only a lower-case name is read back as written).
   */
  @NotNull
  public static String stripQuotesFromIdentifier(@NotNull DatabaseDialect dialect, @NotNull String name, @NotNull String written) {
    // Any other written form, such as a qualified or escaped name, is not treated as quoted and
    // comes back unchanged.
    boolean quoted = written.equals(dialect.openQuote() + name + dialect.closeQuote());
    // Example: "Users" is mixed case and keeps its quotes everywhere; "USERS" passes for other
    // dialects but not for PostgreSQL, where a bare USERS would be read as users.
    boolean oneCase = name.equals(name.toLowerCase(Locale.ENGLISH)) ||
                      !(dialect instanceof PostgresqlDialect) && name.equals(name.toUpperCase(Locale.ENGLISH));
    // Reserved words are checked upper-cased, so case does not matter there. Examples: "order"
    // fails as ORDER, "2col" fails the pattern, and "my_tab" passes and is returned bare.
    boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_]*") && oneCase && !RESERVED.contains(name.toUpperCase(Locale.ENGLISH));
    return quoted && plain ? name : written;
  }

  /**
   * One CREATE TABLE per table. With constraintsAtEnd the keys close each table body; otherwise a
   * single-column primary key goes on its column and foreign keys follow all tables as ALTER TABLE
   * statements, so tables may refer to each other in any order.
   */
  @NotNull
  public static DdlBuilder getCreateTableSQL(@NotNull DdlBuilder builder, @NotNull List<DatabaseTableLongInfo> tables,
                                             boolean constraintsAtEnd, @NotNull DatabaseDialect dialect) {
    // The first flag puts newStatement between tables but not before the first one.
    boolean first = true;
    for (DatabaseTableLongInfo table : tables) {
      if (!first) builder.newStatement();
      first = false;
      DatabaseTableKeyInfo pk = table.getPrimaryKey();
      // A composite key, or any key when constraintsAtEnd is set, is written as its own body item
      // after the columns instead.
      boolean inlinePk = !constraintsAtEnd && pk != null && pk.getColumnNames().size() == 1;
      builder.keywords("CREATE", "TABLE").space().qualifiedRef(table, dialect).newLine().symbol("(").newLine();
      boolean firstItem = true;
      for (DatabaseColumnInfo column : table.getColumns()) {
        firstItem = item(builder, firstItem);
        // The key column is matched by name ignoring case; when inlinePk is false every column
        // gets singlePk false.
        dialect.sqlDefineColumn(builder, column, inlinePk && pk.getColumnNames().get(0).equalsIgnoreCase(column.getName()));
      }
      // Testing !inlinePk writes the key exactly once: either on its column or here.
      if (pk != null && !inlinePk) {
        firstItem = item(builder, firstItem);
        dialect.sqlDefinePrimaryKey(builder, pk);
      }
      if (constraintsAtEnd) {
        // Foreign keys come in the order the builder's sortKeysIfNeeded returns them, in both
        // passes.
        for (DatabaseForeignKeyInfo fk : builder.sortKeysIfNeeded(table.getForeignKeys())) {
          firstItem = item(builder, firstItem);
          // A CONSTRAINT name clause is written only for a named key; the dialect then appends the
          // rest with matchFull false.
          constraintName(builder, fk, dialect);
          dialect.sqlDefineForeignKey(builder, fk, false);
        }
      }
      builder.newLine().symbol(")");
    }
    // Each foreign key becomes its own ALTER TABLE ... ADD statement after newStatement. A table
    // with no foreign keys adds nothing, and an empty table list writes nothing at all.
    if (!constraintsAtEnd) {
      for (DatabaseTableLongInfo table : tables) {
        for (DatabaseForeignKeyInfo fk : builder.sortKeysIfNeeded(table.getForeignKeys())) {
          builder.newStatement();
          builder.keywords("ALTER", "TABLE").space().qualifiedRef(table, dialect).space().keyword("ADD").space();
          constraintName(builder, fk, dialect);
          dialect.sqlDefineForeignKey(builder, fk, false);
        }
      }
    }
    return builder;
  }

  /**
   * Writes a comma and newline before every item but the first, then a tab for each item. It
   * returns false so callers store it back as the new first flag.
   */
  private static boolean item(DdlBuilder builder, boolean first) {
    if (!first) builder.symbol(",").newLine();
    builder.tab();
    return false;
  }

  private static void constraintName(DdlBuilder builder, DatabaseTableKeyInfo key, DatabaseDialect dialect) {
    // For a key whose name is null or empty, no CONSTRAINT clause is written, so the key
    // definition starts directly.
    if (StringUtil.isNotEmpty(key.getName())) builder.keyword("CONSTRAINT").space().constraintRef(key, dialect).space();
  }

  /**
   * Full definition with default and nullability; getAddColumnSQL shares the same helper but can
   * leave either out.
   */
  @NotNull
  public static DdlBuilder getColumnDefinitionSQL(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, boolean singlePk,
                                                  @NotNull DatabaseDialect dialect) {
    return columnDefinition(builder, column, singlePk, true, true, dialect);
  }

  private static DdlBuilder columnDefinition(DdlBuilder builder, DatabaseColumnInfo column, boolean singlePk, boolean withDefault,
                                             boolean withNullability, DatabaseDialect dialect) {
    // Clause order is name, type, DEFAULT, NOT NULL, PRIMARY KEY. Example: non-nullable id, type
    // INT, default 0, singlePk gives id INT DEFAULT 0 NOT NULL PRIMARY KEY, with quoting as the
    // dialect writes it.
    builder.columnRef(column, dialect).space().type(dialect.getTypeName(column));
    // A null or empty default writes no DEFAULT clause; otherwise the default text goes through
    // literal as given.
    if (withDefault && StringUtil.isNotEmpty(column.getDefault())) {
      builder.space().keyword("DEFAULT").space().literal(column.getDefault());
    }
    if (withNullability && !column.isNullable()) builder.space().keywords("NOT", "NULL");
    if (singlePk) builder.space().keywords("PRIMARY", "KEY");
    return builder;
  }

  /**
   * The part of a foreign key after its name: columns, referenced table and columns, and the
   * optional MATCH FULL and referential actions.
   */
  @NotNull
  public static DdlBuilder foreignKeyTail(@NotNull DdlBuilder builder, @NotNull DatabaseForeignKeyInfo fk, @Nullable String prefix,
                                          boolean matchFull, @Nullable String onDelete, @Nullable String onUpdate,
                                          @NotNull DatabaseDialect dialect) {
    // prefix is written as plain text before FOREIGN KEY; null writes nothing.
    if (prefix != null) builder.plain(prefix).space();
    builder.keywords("FOREIGN", "KEY").space().symbol("(");
    columnList(builder, fk.getColumnNames(), dialect);
    builder.symbol(")").space().keyword("REFERENCES").space().qualifiedRef(fk.getRefTable(), dialect).space().symbol("(");
    columnList(builder, fk.getRefColumnNames(), dialect);
    builder.symbol(")");
    // MATCH FULL comes before the actions, and ON DELETE before ON UPDATE; a null action is left
    // out. Example: onDelete "CASCADE" and onUpdate null end the key with REFERENCES t (id) ON
    // DELETE CASCADE.
    if (matchFull) builder.space().keywords("MATCH", "FULL");
    if (onDelete != null) builder.space().keywords("ON", "DELETE").space().keyword(onDelete);
    if (onUpdate != null) builder.space().keywords("ON", "UPDATE").space().keyword(onUpdate);
    return builder;
  }

  /**
   * Names are separated by comma and space, each passed through columnRef with the dialect; an
   * empty list writes nothing, leaving empty parentheses at the caller.
   */
  private static void columnList(DdlBuilder builder, List<String> names, DatabaseDialect dialect) {
    boolean first = true;
    for (String name : names) {
      if (!first) builder.symbol(",").space();
      first = false;
      builder.columnRef(name, dialect);
    }
  }

  /**
   * With named false, CONSTRAINT is left out even for a key that has a name. The key body comes
   * from the dialect's sqlDefinePrimaryKey, the same call getCreateTableSQL uses.
   */
  @NotNull
  public static DdlBuilder getAddPrimaryKeySQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo pk, boolean named,
                                               @NotNull DatabaseDialect dialect) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(pk.getTable(), dialect).space().keyword("ADD").space();
    if (named) constraintName(builder, pk, dialect);
    return dialect.sqlDefinePrimaryKey(builder, pk);
  }

  /**
   * byName chooses DROP CONSTRAINT name, the form PostgresqlDialect and SybaseDialect pass, over
   * DROP PRIMARY KEY. cascade appends CASCADE in either form.
   */
  @NotNull
  public static DdlBuilder getDropPrimaryKeySQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo pk, boolean byName,
                                                boolean cascade, @NotNull DatabaseDialect dialect) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(pk.getTable(), dialect).space().keyword("DROP").space();
    if (byName) builder.keyword("CONSTRAINT").space().constraintRef(pk, dialect);
    else builder.keywords("PRIMARY", "KEY");
    if (cascade) builder.space().keyword("CASCADE");
    return builder;
  }

  /**
   * Takes the key by its name string rather than its info, and writes it through constraintRef.
   */
  @NotNull
  public static DdlBuilder getDropForeignKeySQL(@NotNull DdlBuilder builder, @NotNull String foreignKey, @NotNull DatabaseTableInfo table,
                                                @NotNull DatabaseDialect dialect) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table, dialect).space()
      .keywords("DROP", "CONSTRAINT").space().constraintRef(foreignKey, dialect);
  }

  /**
   * Nothing here writes VALUES, so insertedExpressions, appended as plain text after the column
   * list, has to bring its own VALUES list or query.
   */
  @NotNull
  public static DdlBuilder getInsertIntoSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull List<String> columns,
                                            @NotNull String insertedExpressions, @NotNull DatabaseDialect dialect) {
    builder.keywords("INSERT", "INTO").space().qualifiedRef(table, dialect).space().symbol("(");
    columnList(builder, columns, dialect);
    return builder.symbol(")").space().plain(insertedExpressions);
  }

  /**
   * DROP TABLE, or DROP VIEW for a view; IF EXISTS and the cascade clause only where the dialect
   * has them.
   */
  @NotNull
  public static DdlBuilder getTableDropSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableLongInfo table, boolean supportsCascade,
                                           boolean cascade, boolean materializedView, @NotNull String cascadeClause,
                                           boolean ifExists, @NotNull DatabaseDialect dialect) {
    // MATERIALIZED VIEW takes precedence over the table type; otherwise a VIEW-typed table gets
    // DROP VIEW and every other type DROP TABLE.
    builder.keyword("DROP").space();
    if (materializedView) builder.keywords("MATERIALIZED", "VIEW");
    else builder.keyword(table.getTableType() == TableType.VIEW ? "VIEW" : "TABLE");
    // IF EXISTS sits between the object kind and the name.
    if (ifExists) builder.space().keywords("IF", "EXISTS");
    builder.space().qualifiedRef(table, dialect);
    // The cascade clause needs all three: dialect support, the caller's request and non-empty
    // text. Example: true, true and "CASCADE" give DROP TABLE t CASCADE.
    if (supportsCascade && cascade && !cascadeClause.isEmpty()) builder.space().keyword(cascadeClause);
    return builder;
  }

  /**
   * UPDATE with SET pairs and a WHERE of equalities; a FROM list only when there is one.
   */
  @NotNull
  public static DdlBuilder getUpdateSQL(@NotNull DdlBuilder builder, boolean noFrom, boolean quoteColumns, @NotNull String tableName,
                                        @NotNull List<String> setColumns, @NotNull List<String> setValues, @NotNull List<String> from,
                                        @NotNull List<String> wherePairs, @NotNull List<String> whereValues,
                                        @NotNull DatabaseDialect dialect) {
    // The table is given as a string and goes through identifier, not qualifiedRef.
    builder.keyword("UPDATE").space().identifier(tableName, dialect).space().keyword("SET").space();
    // setColumns and setValues are paired by index. With quoteColumns false, column names are
    // written exactly as given.
    for (int i = 0; i < setColumns.size(); i++) {
      if (i > 0) builder.symbol(",").space();
      if (quoteColumns) builder.columnRef(setColumns.get(i), dialect);
      else builder.plain(setColumns.get(i));
      builder.space().symbol("=").space().plain(setValues.get(i));
    }
    // The from entries are joined with ", " and written as plain text.
    if (!noFrom) builder.space().keyword("FROM").space().plain(StringUtil.join(from, ", "));
    // The first pair is introduced by WHERE and the rest by AND; an empty list writes no
    // condition. Example: pairs [id, ver] with values [1, 2] give WHERE id = 1 AND ver = 2.
    for (int i = 0; i < wherePairs.size(); i++) {
      builder.space().keyword(i == 0 ? "WHERE" : "AND").space().plain(wherePairs.get(i)).space().symbol("=").space()
        .plain(whereValues.get(i));
    }
    return builder;
  }

  /**
   * Only the old table is qualified; the new name goes through the builder's newName.
   */
  @NotNull
  public static DdlBuilder getRenameTableSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String newName,
                                             @NotNull DatabaseDialect dialect) {
    return builder.keywords("ALTER", "TABLE").space().qualifiedRef(table, dialect).space().keywords("RENAME", "TO").space()
      .newName(newName, dialect);
  }

  /**
   * postfix is appended after the select statement only when it is non-empty.
   */
  @NotNull
  public static DdlBuilder getCreateViewSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @NotNull String selectStatement,
                                            @NotNull String postfix, @NotNull DatabaseDialect dialect) {
    builder.keywords("CREATE", "VIEW").space().qualifiedRef(view, dialect).space().keyword("AS").space().plain(selectStatement);
    if (!postfix.isEmpty()) builder.space().plain(postfix);
    return builder;
  }

  /**
   * Unlike getTableDropSQL there is no support flag; a null cascadeClause writes nothing.
   */
  @NotNull
  public static DdlBuilder getDropViewSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo view, @Nullable String cascadeClause,
                                          @NotNull DatabaseDialect dialect) {
    builder.keywords("DROP", "VIEW").space().qualifiedRef(view, dialect);
    if (cascadeClause != null) builder.space().keyword(cascadeClause);
    return builder;
  }

  /**
   * UNIQUE is written only for unique indexes; then come the index name via constraintRef, the
   * table, and its columns in key order.
   */
  @NotNull
  public static DdlBuilder getCreateIndexSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo index,
                                             @NotNull DatabaseDialect dialect) {
    builder.keyword("CREATE").space();
    if (index.isUnique()) builder.keyword("UNIQUE").space();
    builder.keyword("INDEX").space().constraintRef(index, dialect).space().keyword("ON").space()
      .qualifiedRef(index.getTable(), dialect).space().symbol("(");
    columnList(builder, index.getColumnNames(), dialect);
    return builder.symbol(")");
  }

  /**
   * onTable adds ON table after the index name; a null cascadeClause adds nothing.
   */
  @NotNull
  public static DdlBuilder getDropIndexSQL(@NotNull DdlBuilder builder, @NotNull DatabaseTableInfo table, @NotNull String indexName,
                                           @Nullable String cascadeClause, boolean onTable, @NotNull DatabaseDialect dialect) {
    builder.keywords("DROP", "INDEX").space().constraintRef(indexName, dialect);
    if (onTable) builder.space().keyword("ON").space().qualifiedRef(table, dialect);
    if (cascadeClause != null) builder.space().keyword(cascadeClause);
    return builder;
  }

  /**
   * columnKeyword writes ADD COLUMN instead of ADD. singlePk is always false here, so an added
   * column never declares PRIMARY KEY inline.
   */
  @NotNull
  public static DdlBuilder getAddColumnSQL(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column, @NotNull DatabaseDialect dialect,
                                           boolean columnKeyword, boolean withDefault, boolean withNullability) {
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(column.getTable(), dialect).space().keyword("ADD").space();
    if (columnKeyword) builder.keyword("COLUMN").space();
    return columnDefinition(builder, column, false, withDefault, withNullability, dialect);
  }
}
