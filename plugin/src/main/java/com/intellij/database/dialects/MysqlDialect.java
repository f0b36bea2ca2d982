/*
 * Gives the SQL tooling its MySQL dialect: it answers capability questions through many fixed
 * boolean flags, writes DDL by appending keywords and references to a caller-supplied DdlBuilder,
 * and reads metadata by running MySQL-specific queries on a DatabaseConnection. Callers usually
 * check a supports* flag first, then call the matching sql* method, which returns the same builder
 * so calls can chain. The private getDB helper picks the object that plays the part of a MySQL
 * database, a schema or else a catalog. Its name feeds the information_schema queries, SHOW TABLE
 * STATUS and every qualified identifier. Several builders switch suppressQuoteConstraints on
 * around a helper call and must switch it back off before returning.
 */
package com.intellij.database.dialects;

import com.intellij.database.DatabaseFamilyId;
import com.intellij.database.DatabaseMessages;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasIndex;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasTableKey;
import com.intellij.database.model.DataType;
import com.intellij.database.model.DatabaseSystem;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.mysql.MysqlMetaModel;
import com.intellij.database.psi.DbTable;
import com.intellij.database.schemaEditor.generation.DdlOperations;
import com.intellij.database.schemaEditor.operations.mysql.MysqlDdlOperationsBuilder;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.util.ObjectPaths;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.database.vfs.SearchPath;
import com.intellij.database.view.editors.DatabaseEditorCapabilities.Capability;
import com.intellij.database.view.editors.DatabaseEditorCapabilities.ForeignKeyEditorCaps;
import com.intellij.database.view.editors.DatabaseEditorCapabilities.ListCapability;
import com.intellij.database.view.editors.DatabaseEditorCapabilities.TableEditorCaps;
import com.intellij.database.view.editors.DatabaseEditorCapabilities.ValuesCapability;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.util.containers.ContainerUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared through INSTANCE; it keeps no per-call state, so every DDL method works only on the
 * builder and objects passed to it.
 */
public class MysqlDialect extends AbstractDatabaseDialect implements DatabaseDialect {
  /**
   * Declared before INSTANCE because static initializers run in textual order; the constructor
   * reads this field, so INSTANCE must be created after it is set.
   */
  public static final MetaModel META_MODEL = MysqlMetaModel.META;
  @NotNull
  public static final MysqlDialect INSTANCE = new MysqlDialect();

  /**
   * Wires the MySQL type and keyword helpers into the base dialect and sets both casing slots of
   * Casing to lower case.
   */
  public MysqlDialect() {
    super(META_MODEL,
          new TypeHelper.MySQLTypeHelper(),
          new KeywordHelper.MysqlKeywords(),
          Casing.create(Case.LOWER, Case.LOWER)
    );
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return "MySQL";
  }

  @Override
  @NotNull
  public DatabaseFamilyId getFamilyId() {
    return DatabaseFamilyId.MYSQL;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return AllIcons.Providers.Mysql;
  }

  @Override
  public char closeQuote() {
    // MySQL quotes identifiers with backticks on both sides, so closeQuote and openQuote must
    // return the same character.
    return '`';
  }

  @Override
  public char openQuote() {
    return '`';
  }

  @Override
  public @Nullable String getNameForKind(@NotNull ObjectKind kind) {
    // Only SCHEDULED_EVENT is renamed, to the MySQL keyword EVENT; every other kind keeps the base
    // class's name.
    return kind == ObjectKind.SCHEDULED_EVENT ? "EVENT" : super.getNameForKind(kind);
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String name) {
    // The first character must be a letter. For example "1abc" and the empty string are rejected
    // here before the loop runs.
    if (name.isEmpty() || !Character.isLetter(name.charAt(0))) return false;
    for (int i = 0, len = name.length(); i < len; i++) {
      final char nameChar = name.charAt(i);
      // After the first character, letters, digits, '_', '$' and '#' are allowed. For example
      // "a#b" passes this loop but "a-b" fails; the base class check still runs afterwards.
      if (!Character.isLetterOrDigit(nameChar) && nameChar != '_' && nameChar != '$' && (i <= 0 || nameChar != '#')) {
        return false;
      }
    }
    return super.isValidPlainIdentifier(name);
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull final DasTable view, @NotNull String definition, @NotNull final String checkOption) {
    // CREATE OR REPLACE makes the statement work whether or not the view already exists.
    builder.keywords("CREATE", "OR", "REPLACE", "VIEW").space();
    builder.qualifiedRef(view).space();
    builder.keyword("AS").space();
    builder.plain(definition).space();
    // Only the emptiness of checkOption matters. Any non-empty value, for example "CASCADED",
    // produces a plain WITH CHECK OPTION, and its own text is not written.
    if (!checkOption.isEmpty()) {
      builder.keyword("WITH").space();
      builder.keyword("CHECK OPTION");
    }
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull final DasTable view, boolean ifExists) {
    return DialectUtils.getDropViewSQL(builder, view, ifExists);
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameView(@NotNull DdlBuilder builder, @NotNull final DasTable view, @NotNull String newName) {
    // The marker covers the whole RENAME TABLE statement, so the text written after it can be
    // pulled out and rewritten as one piece.
    DdlBuilder.Marker mark = builder.mark();
    builder.keywords("RENAME", "TABLE").space().qualifiedRef(view).space().
      keyword("TO").space().qualifiedRefOpt(view, newName);
    // The statement text is passed through stripQuotesFromIdentifier together with the new name,
    // and the result replaces what the marker covered; finish must follow replace.
    mark.replace(DialectUtils.stripQuotesFromIdentifier(this, newName, mark.extract()));
    mark.finish();
    return builder;
  }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull final DasObject element) {
    // Single quotes are doubled before concatenation, so a view named O'Neil is searched for as
    // 'O''Neil'. The schema comes from getDBName, which falls back to the catalog when there is no
    // named schema.
    return Pair.create(
      "SELECT view_definition FROM information_schema.views WHERE table_name = '" + element.getName().replace("'", "''") +
      "' AND table_schema = '" + getDBName(element).replace("'", "''") + "'",
      DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @NotNull
  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    // Built the same way as the view query, but against information_schema.routines. The returned
    // text is only the routine body and carries no CREATE header.
    return Pair.create(
      "SELECT routine_definition FROM information_schema.routines WHERE routine_name = '" + element.getName().replace("'", "''") +
      "' AND routine_schema = '" + getDBName(element).replace("'", "''") + "'",
      DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @NotNull
  @Override
  public String tryToLoadProcedureDefinition(@NotNull DasRoutine procedure, @NotNull DatabaseConnection c) throws Exception {
    // The routine kind's enum name is written as the keyword after SHOW CREATE, so the enum
    // constant names must match MySQL's object keywords.
    String type = procedure.getRoutineKind().name();
    String query = new DdlBuilder().withDialect(this).qualifyReferences(true)
      .keywords("SHOW", "CREATE", type).space().qualifiedRef(procedure).getStatement();
    final Statement statement = c.createStatement();
    try {
      ResultSet rs = statement.executeQuery(query);
      String ret = "";
      // When no row comes back, the method returns an empty string instead of throwing.
      if (rs.next()) {
        DdlBuilder builder = new DdlBuilder().withDialect(this).qualifyReferences(true).splitStatements(true);
        // A DROP for the routine comes first, then the third result column, which this code treats
        // as the CREATE text. Joining the two statements gives a script that can be re-run over an
        // existing routine.
        sqlDropProcedure(builder, procedure).newStatement().plain(rs.getString(3));
        ret = DialectUtils.sqlConcat(builder.getStatements());
      }
      JdbcUtil.closeResultSetSafe(rs);
      return ret;
    }
    finally {
      // The statement is closed in finally, so it is released even when the query or reading the
      // row throws.
      statement.close();
    }
  }

  public boolean supportsCreateView() {
    return true;
  }

  @Override
  public boolean supportsDropView() {
    return true;
  }

  public boolean supportsProduct(@Nullable String id, @NotNull String productVersion) {
    // The product id is trimmed and lowercased with the English locale, so " MySQL " matches. The
    // version must start with "5": "5.7.30" passes and "8.0.1" does not.
    return id != null && id.trim().toLowerCase(Locale.ENGLISH).startsWith("mysql") && productVersion.startsWith("5");
  }

  @Override
  public boolean supportsRenameView() {
    return true;
  }

  @Override
  public boolean supportsViewDefinition() {
    return true;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return true;
  }

  @NotNull
  public DdlBuilder sqlAppendColumnDefinition(@NotNull DdlBuilder builder, @NotNull DasColumn to) {
    // Writes the type, nullability, auto_increment, default and comment in that order, as one
    // MySQL column definition. A column with no table gets an empty attribute set, so it never
    // gets auto_increment.
    builder.type(to);
    DialectUtils.addNullabilityClause(builder, to, false);
    Set<DasColumn.Attribute> attr = ContainerUtil.notNullize(to.getTable() == null ? null : to.getTable().getColumnAttrs(to));
    if (attr.contains(DasColumn.Attribute.AUTO_GENERATED)) {
      builder.space().keyword("auto_increment");
    }
    DialectUtils.addDefaultClauseIfNeeded(builder, to, "DEFAULT");
    DialectUtils.addCommentClauseIfNeeded(builder, to, DbSqlUtil.getSqlDialect(this));
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterColumnDefinition(@NotNull DdlBuilder builder, @NotNull final DasColumn from, @NotNull final DasColumn to, boolean forceOutput) {
    // Name, default and the other properties are compared on their own because each combination
    // leads to a different statement shape.
    boolean changedName = !isSameName(from, to);
    boolean changedDefault = !isSameDefault(from, to);
    boolean changeOther = !isSameType(from, to);
    changeOther |= !isSameNullability(from, to);
    changeOther |= !isSameComment(from, to);
    changeOther |= !isSameAutoInc(from, to);
    // When nothing differs and output is not forced, the builder comes back with nothing added.
    if (!changeOther && !changedDefault && !changedName && !forceOutput) {
      return builder;
    }
    // A change to the default alone uses the lighter default alter or drop statement instead of
    // redefining the whole column.
    if (changedDefault && !changeOther && !changedName) {
      return DialectUtils.getColumnDefaultAlterOrDropSQL(builder, to);
    }
    builder.keywords("ALTER", "TABLE").space().qualifiedRef(from.getTable()).space();
    // MODIFY keeps the name, and CHANGE takes the old and the new name. For example, renaming a to
    // b writes CHANGE a b followed by the full definition.
    if (!changedName) {
      builder.keyword("MODIFY").space().columnRef(from);
    } else {
      builder.keyword("CHANGE").space().columnRef(from).space().columnRef(to);
    }

    // MODIFY and CHANGE replace the whole column definition, so every attribute of `to` is written
    // again. Leaving out, for example, the comment here would drop it from the column.
    sqlAppendColumnDefinition(builder.space(), to);
    return builder;
  }

  @Override
  public boolean supportsColumnComment() {
    return true;
  }

  @Override
  public boolean supportsTableComment() {
    return true;
  }

  @Override
  public boolean supportsDropColumn() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return true;
  }

  @Override
  public boolean supportsRenameColumn() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnType() {
    return true;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropForeignKey(@NotNull DdlBuilder builder, @NotNull DasTable table, @Nullable DasForeignKey fk, @NotNull String fkName) {
    builder.keywords("ALTER", "TABLE").space();
    builder.qualifiedRef(table).space();
    // MySQL drops foreign keys with DROP FOREIGN KEY rather than DROP CONSTRAINT. constraintRef
    // falls back to fkName when fk is null.
    builder.keywords("DROP", "FOREIGN", "KEY").space();
    builder.constraintRef(fk, fkName);
    return builder;
  }

  public String[] getIndexAccessMethodsTypes() {
    // A new array is built on each call, so callers may change the result without affecting later
    // calls.
    return new String[]{"UNIQUE", "FULLTEXT", "SPATIAL"};
  }

  public String[] getIndexStorageOptions() {
    return new String[]{"BTREE", "HASH"};
  }

  @NotNull
  @Override
  public DdlBuilder sqlAddColumnAutoIncrement(@NotNull DdlBuilder builder, @NotNull DasColumn column) {
    // The marker covers the whole ALTER statement so quote stripping can be applied to it
    // afterwards with the column name.
    DdlBuilder.Marker marker = builder.mark();
    builder.keywords("ALTER", "TABLE").space();
    builder.qualifiedRef(column.getTable());
    builder.space().keyword("MODIFY").space();
    builder.columnRef(column).space();
    // The column's own type is ignored: it is always redefined as BIGINT NOT NULL AUTO_INCREMENT
    // PRIMARY KEY.
    builder.keywords("BIGINT", "NOT", "NULL", "AUTO_INCREMENT", "PRIMARY", "KEY");
    marker.replace(DialectUtils.stripQuotesFromIdentifier(this, column.getName(), marker.extract()));
    marker.finish();
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlAddColumn(@NotNull DdlBuilder builder, @NotNull DasColumn column, @NotNull Set<DasColumn.Attribute> attributes) {
    // Quote constraints are suppressed only while the base ADD COLUMN text is written and switched
    // back on right after it.
    builder.suppressQuoteConstraints(true);
    DialectUtils.getAddColumnSQL(builder, column, true, true, true).suppressQuoteConstraints(false);
    DialectUtils.addCommentClauseIfNeeded(builder, column, DbSqlUtil.getSqlDialect(this));
    // AUTO_GENERATED takes precedence over PRIMARY_KEY. A column with both gets PRIMARY KEY
    // AUTO_INCREMENT once, never PRIMARY KEY twice.
    if (attributes.contains(DasColumn.Attribute.AUTO_GENERATED)) {
      builder.space().keywords("PRIMARY", "KEY", "AUTO_INCREMENT");
    }
    else if (attributes.contains(DasColumn.Attribute.PRIMARY_KEY)) {
      builder.space().keywords("PRIMARY", "KEY");
    }
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineColumn(@NotNull DdlBuilder builder, DasColumn column, boolean inlinePk) {
    super.sqlDefineColumn(builder, column, inlinePk);
    DialectUtils.addCommentClauseIfNeeded(builder, column, DbSqlUtil.getSqlDialect(this));
    return DasUtil.isAutoGenerated(column) ? builder.space().keyword("AUTO_INCREMENT") : builder;
  }

  @Override
  public boolean supportsSystemViewDefinition() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropProcedure(@NotNull DdlBuilder builder, @NotNull final DasRoutine procedure) {
    return DialectUtils.sqlDropProcedure(builder, procedure, true);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAddForeignKey(@NotNull DdlBuilder builder, @NotNull DasForeignKey keyInfo, boolean uniq, boolean addFKIndex) {
    // The uniq flag is not used. Quote suppression covers the whole helper call and is reset on
    // the builder it returns.
    builder.suppressQuoteConstraints(true);
    return DialectUtils.getAddForeignKeyConstraintSQL(builder,
                                                      keyInfo,
                                                      false,
                                                      addFKIndex, this).suppressQuoteConstraints(false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDefineForeignKey(@NotNull DdlBuilder builder, final DasForeignKey info, boolean unique) {
    // Inline foreign key definitions are always written as NOT_DEFERRABLE, and the unique flag is
    // ignored.
    return DialectUtils.foreignKeyTail(builder, info, DasForeignKey.Deferrability.NOT_DEFERRABLE, false, null, null);
  }

  @Override
  @NotNull
  protected DdlOperations getDdlOperations() {
    // A new operations builder is made and built on every call; nothing is cached.
    return new MysqlDdlOperationsBuilder(this).build();
  }

  @NotNull
  @Override
  protected TableEditorCaps getTableEditorCaps(boolean existing) {
    // For a new table (existing == false), every add, drop and rename capability is available. For
    // an existing table, each one depends on the matching supports* flag. Each sub-editor gets one
    // caps object for new items and one for existing items.
    return new TableEditorCaps(
      Capability.available(!existing || supportsRenameTable()),
      Capability.supported(supportsTableComment()),
      ListCapability.get(true, true, !existing || supportsAddColumn(), !existing || supportsDropColumn()),
      ListCapability.get(supportsIndexes(), false, !existing || supportsCreateIndex(), !existing || supportsDropIndex()),
      ListCapability.get(true, false, !existing || supportsAddForeignKey(), !existing || supportsDropForeignKey()),
      ListCapability.get(true, false, !existing || supportsAddPrimaryKey(), !existing || supportsDropPrimaryKey()),
      ListCapability.get(true, false, !existing || supportsAddUniqueConstraint(), !existing || supportsDropConstraint()),
      ListCapability.get(true, false, !existing || supportsAddUniqueConstraint(), !existing || supportsDropConstraint()),
      getColumnEditorCaps(false),
      getColumnEditorCaps(existing),
      getKeyEditorCaps(false),
      getKeyEditorCaps(existing),
      getIndexEditorCaps(false),
      getIndexEditorCaps(existing),
      getForeignKeyEditorCaps(false),
      getForeignKeyEditorCaps(existing));
  }

  @Override
  @NotNull
  protected ForeignKeyEditorCaps getForeignKeyEditorCaps(boolean existing) {
    // An existing foreign key can be edited only if it can be dropped and added again, so both
    // flags must be true.
    boolean fkRecreateable = supportsAddForeignKey() && supportsDropForeignKey();

    // Deferrability is unsupported. Both rule-action lists offer every RuleAction value whenever
    // the key is new or can be recreated.
    return new ForeignKeyEditorCaps(
      Capability.available(!existing || fkRecreateable),
      Capability.UNAVAILABLE,
      ValuesCapability.unsupported(DasForeignKey.Deferrability.class),
      ValuesCapability.supported(!existing || fkRecreateable, DasForeignKey.RuleAction.values()),
      ValuesCapability.supported(!existing || fkRecreateable, DasForeignKey.RuleAction.values()));
  }

  @NotNull
  @Override
  public DdlBuilder sqlAddUniqueConstraint(@NotNull DdlBuilder builder,
                                           @NotNull DasTable table,
                                           @Nullable DasObject constraint,
                                           @NotNull String constraintName,
                                           @NotNull List<DasColumn> columns) {
    builder.keywords("ALTER", "TABLE").space();
    builder.qualifiedRef(table);
    builder.space().keyword("ADD").space();
    // An empty constraint name leaves out the CONSTRAINT clause. For example, "" with columns a, b
    // gives ALTER TABLE t ADD UNIQUE (a, b).
    if (!constraintName.isEmpty()) builder.keyword("CONSTRAINT").space().constraintRef(constraint, constraintName).space();
    builder.keyword("UNIQUE").space();
    builder.symbol("(");
    DialectUtils.appendColumnList(builder, columns);
    builder.symbol(")");
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlAlterSequence(@NotNull DdlBuilder builder,
                                     @NotNull DasTable sequence,
                                     @NotNull String increment,
                                     @NotNull String minimum,
                                     @NotNull String maximum,
                                     @NotNull String restart,
                                     @NotNull String cache,
                                     boolean cycle) {
    // Sequences are not offered (supportsAlterSequence returns false), so this path always throws
    // with a localized message.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.alter.sequence", getDisplayName()));
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder,
                                   @NotNull DasIndex index,
                                   @NotNull String accessMethod,
                                   @NotNull String tablespace,
                                   @NotNull String constraints) {
    builder.keyword("CREATE").space();

    // The access method is compared case-insensitively with "default". For example, "Default" on a
    // unique index gives CREATE UNIQUE INDEX, while "FULLTEXT" is written as given, even for a
    // unique index.
    if(!accessMethod.isEmpty() && !accessMethod.toLowerCase(Locale.ENGLISH).equals("default"))
      builder.keyword(accessMethod).space();
    else if(index.isUnique())
      builder.keyword("UNIQUE").space();

    builder.keyword("INDEX").space();
    // Only the bare index name is written. The tablespace and constraints arguments are not used.
    builder.identifier(index.getName()).space();
    builder.keyword("ON").space();
    builder.qualifiedRef(index.getTable()).space();
    DialectUtils.columnList(builder, index);
    return builder;
  }

  @NotNull
  @Override
  public String getTypeName(@NotNull DataType dataType) {
    // A jdbcType of 0 means no JDBC type is known, so the stored specification is returned as it
    // is.
    if (dataType.jdbcType == 0) return dataType.getSpecification();

    String typeName = dataType.typeName;
    int jdbcType = dataType.jdbcType;
    int precision = dataType.getPrecision();
    int scale = dataType.getScale();

    // Each line matches the full name, JDBC type, precision and scale. For example, DATETIME with
    // TIMESTAMP, 19 and 0 becomes plain "datetime" with no size. A different precision falls
    // through to the base class.
    if ("DOUBLE".equals(typeName) && jdbcType == Types.DOUBLE && precision == 22 && scale == 0) return "double";
    if ("MEDIUMINT".equals(typeName) && jdbcType == Types.INTEGER && precision == 7 && scale == 0) return "mediumint";
    if ("MEDIUMINT UNSIGNED".equals(typeName) && jdbcType == Types.INTEGER && precision == 7 && scale == 0) return "mediumint unsigned";
    if ("MEDIUMBLOB".equals(typeName) && jdbcType == Types.LONGVARBINARY && precision == 16777215 && scale == 0) return "mediumblob";
    if ("TINYBLOB".equals(typeName) && jdbcType == Types.BINARY && precision == 255 && scale == 0) return "tinyblob";
    if ("DATETIME".equals(typeName) && jdbcType == Types.TIMESTAMP && precision == 19 && scale == 0) return "datetime";

    String result = super.getTypeName(dataType);
    String unsigned = "unsigned";
    // The check ignores case and avoids a doubled suffix. For example, if typeName is "INT
    // UNSIGNED" and the base result lacks "unsigned", the result gets " unsigned" appended.
    if (StringUtil.endsWithIgnoreCase(typeName, unsigned) && !StringUtil.endsWithIgnoreCase(result, unsigned)) {
      result = result + " " + unsigned;
    }
    return result;
  }

  @NotNull
  @Override
  public DdlBuilder sqlCreateSequence(@NotNull DdlBuilder builder,
                                      @NotNull DasTable sequence,
                                      @NotNull String increment,
                                      @NotNull String minimum,
                                      @NotNull String maximum,
                                      @NotNull String start,
                                      @NotNull String cache,
                                      boolean cycle) {
    // Always throws, like the other sequence methods, since this dialect reports no sequence
    // support.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.create.sequence", getDisplayName()));
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropConstraint(@NotNull DdlBuilder builder, @NotNull DasTable table, @Nullable DasObject indexObject, @NotNull String name) {
    // Constraints such as unique keys are dropped with the index statement, without IF EXISTS.
    return sqlDropIndexImpl(builder, table, indexObject, name, false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropIndex(@NotNull DdlBuilder builder, @NotNull DasTable table, @Nullable DasIndex index, @NotNull String name,
                                 boolean ifExists) {

    return  sqlDropIndexImpl(builder, table, index, name, ifExists);
  }

  @NotNull
  private static DdlBuilder sqlDropIndexImpl(@NotNull DdlBuilder builder, @NotNull DasTable table,
                                             @Nullable DasObject indexObject, @NotNull String name, boolean ifExists) {
    // Writes DROP INDEX name ON table.
    builder.keyword("DROP").space().keyword("INDEX");
    builder.space();
    // The table's namespace is pushed as the default schema only while the index name is written,
    // then popped before the table reference.
    builder.pushDefaultSchema(ObjectPaths.of(DasUtil.getNamespace(table)));
    builder.qualifiedRefOpt(indexObject, table, name).popDefaultSchema();
    builder.space().keyword("ON").space().qualifiedRef(table);
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean ifExists) {
    // Always throws; supportsDropSequence returns false, so callers are expected not to get here.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.drop.sequence", getDisplayName()));
  }

  @NotNull
  @Override
  public DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DasTable from, @NotNull String newName) {
    DialectUtils.getRenameTableSQL(builder, from, newName);
    return builder;
  }

  @NotNull
  @Override
  public DdlBuilder sqlSequenceInformation(@NotNull DdlBuilder builder, @NotNull DasTable sequence) {
    // Sequence information is not available for this dialect, so this always throws.
    throw new UnsupportedOperationException(DatabaseMessages.message("ddl.error.sequence.information", getDisplayName()));
  }

  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @NotNull
  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlTableDefinition(@NotNull DasObject element) {
    // References are forced to be qualified so SHOW CREATE TABLE finds the table whatever the
    // connection's current database is.
    DdlBuilder builder = new DdlBuilder().withDialect(this).qualifyReferences(true);
    return Pair.create("SHOW CREATE TABLE " + builder.qualifiedRef(element).getStatement(), DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsTableInfo() {
    return true;
  }

  @NotNull
  @Override
  public Map<String, Object> tryToLoadTableInfo(@NotNull DbTable element, @NotNull DatabaseConnection c) throws Exception {
    // The table name is escaped with escapeStr for the LIKE literal, and the database name from
    // getDBName is placed inside backticks. Four name pairs are passed for the result row's map.
    return DbImplUtil.resultRowAsMap(
      c,
      String.format("show table status from `%s` like '%s'", getDBName(element), DbImplUtil.escapeStr(element.getName())),
      "TABLE_ROWS", "rows",
      "ENGINE", "engine",
      "TABLE_COLLATION", "collation",
      "CREATE_TIME", "created");
  }

  @NotNull
  @Override
  public String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection c) throws Exception {
    Pair<String, DbImplUtil.ConcatenationProps> pair = sqlTableDefinition(table);
    // the DDL text is in the second column of SHOW CREATE TABLE
    return DbImplUtil.concatStringResults(c, this, pair.first, 2, pair.second);
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DatabaseSystem dbSystem,
                                        @NotNull DatabaseConnection connection) throws SQLException {
    // select database() returns the connection's current database. An empty or null result means
    // none is selected, and the method then returns null instead of a path.
    String db = DbImplUtil.concatStringResults(connection, this, "select database()", 1, DbImplUtil.ConcatenationProps.NO_CONCAT);
    return StringUtil.isEmpty(db) ? null : SearchPath.of(ObjectPath.create(db, ObjectKind.SCHEMA));
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath searchPath) {
    ObjectPath element = searchPath.getCurrent();
    // Only a schema can be switched to with USE, so any other kind of current element gives null.
    if (element.kind != ObjectKind.SCHEMA) return null;
    // The display name is quoted through quoteIdentifier before it is placed after use.
    return String.format("use %s", quoteIdentifier(element.getDisplayName(), false, false));
  }

  public boolean supportsAccessMethods() {
    return true;
  }

  @Override
  public boolean supportsAddForeignKey() {
    return true;
  }

  @Override
  public boolean supportsAddUniqueConstraint() {
    return true;
  }

  public boolean supportsAlterSequence() {
    return false;
  }

  @Override
  public boolean supportsAutoIncrement() {
    return true;
  }

  @Override
  public boolean supportsInlineAddPrimaryKey() {
    return true;
  }

  @Override
  public boolean supportsCreateIndex() {
    return true;
  }

  public boolean supportsCreateSequence() {
    return false;
  }

  @Override
  public boolean supportsCreateTable() {
    return true;
  }

  @Override
  public boolean supportsDropSchema() {
    return true;
  }

  @Override
  public boolean supportsDropConstraint() {
    return true;
  }

  @Override
  public boolean supportsDropIndex() {
    return true;
  }

  @Override
  public boolean supportsDropSequence() {
    return false;
  }

  @Override
  public boolean supportsEmptyTables() {
    return false;
  }

  @Override
  public boolean supportsIndexes() {
    return true;
  }

  @Override
  public boolean supportsInsertInto() {
    return true;
  }

  public boolean supportsMultipleRowInserts() {
    return true;
  }

  @Override
  public boolean supportsRenameTable() {
    return true;
  }

  public boolean supportsSequence() {
    return false;
  }

  public boolean supportsSequenceInformation() {
    return false;
  }

  public boolean supportsTablespace() {
    return true;
  }

  @Override
  public boolean supportsAddColumn() {
    return true;
  }

  @NotNull
  private static String getDBName(@NotNull DasObject qualifier) {
    // Returns the name of whatever getDB picked, schema or catalog.
    return DasUtil.getName(getDB(qualifier));
  }

  @Nullable
  private static DasObject getDB(@NotNull DasObject qualifier) {
    // A missing schema or one with an empty name falls back to the catalog. Either one may stand
    // for the MySQL database, so both are checked.
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    return schema == null || StringUtil.isEmpty(schema.getName()) ? DasUtil.getCatalogObject(qualifier) : schema;
  }

  @NotNull
  @Override
  public DdlBuilder qualifiedIdentifier(DdlBuilder builder,
                                        @NotNull String id,
                                        @Nullable DasObject dasObject,
                                        @NotNull DasObject qualifier) {
    // Only the database from getDB qualifies the identifier; the four trailing nulls leave every
    // other qualifier level unset.
    DasObject db = getDB(qualifier);
    return builder.qualifiedRef(dasObject, id, db, DasUtil.getName(db), null, null, null, null);
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }

  @Override
  public boolean supportsSubSecondTimestamps() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlDropColumn(@NotNull DdlBuilder builder, @NotNull DasColumn column) throws UnsupportedOperationException {
    // Quote constraints are on only during the base DROP COLUMN text and reset on the returned
    // builder.
    builder.suppressQuoteConstraints(true);
    return super.sqlDropColumn(builder, column).suppressQuoteConstraints(false);
  }

  @NotNull
  @Override
  public DdlBuilder sqlAddPrimaryKey(@NotNull DdlBuilder builder, @NotNull DasTableKey pk) {
    // Suppression is switched on before any text is written and reset in the returned expression.
    builder.suppressQuoteConstraints(true);
    builder.keyword("ALTER").space().keyword("TABLE").space();
    builder.qualifiedRef(pk.getTable());
    builder.space().keywords("ADD", "PRIMARY", "KEY").space();
    DialectUtils.columnList(builder, pk);
    return builder.suppressQuoteConstraints(false);
  }

  @NotNull
  @Override
  public String getBinaryLiteralString(@NotNull byte @NotNull [] value) {
    // Writes a hexadecimal literal with a 0x prefix followed by two hex digits for each byte.
    return "0x" + DialectUtils.toHexString(value);
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return false;
  }

  @NotNull
  @Override
  public DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String sql, boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {
    // An analyze request always fails. Otherwise the SQL is wrapped as explain extended followed
    // by the statement unchanged.
    if (analyze) throw new UnsupportedOperationException("MYSQL does not support EXPLAIN ANALYZE");
    builder.keywords("explain", "extended").space();
    builder.plain(sql);
    return builder;
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return true;
  }

  @NotNull
  @Override
  public List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection c) throws SQLException {
    // Each row of SHOW DATABASES becomes one string in the list.
    return DbImplUtil.executeAndGetResult(c, "SHOW DATABASES", DbImplUtil.RS_AS_STRING_LIST);
  }

  @Override
  public DdlBuilder sqlAlterObjectComment(@NotNull DdlBuilder builder, @NotNull DasObject object) {
    // Only tables get MySQL's ALTER TABLE ... COMMENT = form; every other kind is handled by the
    // base class.
    if (object.getKind() == ObjectKind.TABLE) {
      SqlLanguageDialect language = DbSqlUtil.getSqlDialect(this);
      // A null comment becomes an empty string literal, so the statement clears the comment
      // instead of failing.
      builder.keywords("ALTER", "TABLE").space().qualifiedRef(object).space().keyword("COMMENT").space().
        symbol("=").space().literal(language.asStringLiteral(StringUtil.notNullize(object.getComment())));
      return builder;
    }

    return super.sqlAlterObjectComment(builder, object);
  }

  @Override
  public boolean supportsRenameSchema() {
    return false;
  }
}
