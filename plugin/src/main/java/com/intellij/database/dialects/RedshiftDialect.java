/*
 * Describes Amazon Redshift to the database tooling by reusing Postgres type, keyword and helper
 * code. Callers learn what the dialect can do through the many boolean support queries, then get
 * SQL text from the matching sql* methods, which append to a caller-supplied DdlBuilder and return
 * it. Operations Redshift is not treated as having throw UnsupportedOperationException instead of
 * writing SQL. The tryToLoad* methods run catalog queries on a live DatabaseConnection to fetch
 * table, procedure, search path and database information, and the sql*Definition methods return
 * query text for the caller to run.
 */
package com.intellij.database.dialects;

import com.google.common.collect.Iterables;
import com.intellij.database.DatabaseFamilyId;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasForeignKey;
import com.intellij.database.model.DasIndex;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasOperator;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasTableChild;
import com.intellij.database.model.DasTableKey;
import com.intellij.database.model.DasTrigger;
import com.intellij.database.model.DataType;
import com.intellij.database.model.DatabaseSystem;
import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.model.redshift.RedshiftMetaModel;
import com.intellij.database.psi.DbTable;
import com.intellij.database.schemaEditor.generation.DdlOperations;
import com.intellij.database.schemaEditor.operations.DasDdlOperations;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.JdbcUtil;
import com.intellij.database.vendors.postgres.PostgresDialectHelper;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.database.vfs.SearchPath;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.JBIterable;

import java.sql.DatabaseMetaData;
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
import org.jetbrains.dekaf.util.Version;

/**
 * Stateless apart from the constants below, so the shared INSTANCE can be used from any caller;
 * subclasses can still reach the protected constructor.
 */
public class RedshiftDialect extends AbstractDatabaseDialect implements DatabaseDialect, AbstractDatabaseDialect.SplitAlterColumnSupport {
  /**
   * Scale at which time and timestamp names are written without a precision suffix in getTypeName;
   * any other scale is written out in parentheses.
   */
  private static final int FRACTIONAL_SECONDS_PRECISION_MAX = 6;
  public static final MetaModel META_MODEL = RedshiftMetaModel.META;
  public static final RedshiftDialect INSTANCE = new RedshiftDialect();


  protected RedshiftDialect() {
    // Type names and keywords come from the Postgres helpers, and the namespace is handled with
    // lower casing.
    super(META_MODEL, new TypeHelper.PostgresTypeHelper(), new KeywordHelper.PostgresKeywords(), BasicNamespace.LOWER_CASING);
  }

  @Override
  public @NotNull DatabaseFamilyId getFamilyId() {
    return DatabaseFamilyId.REDSHIFT;
  }

  @Override
  public @NotNull Icon getIcon() {
    return AllIcons.Providers.Redshift;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Redshift";
  }

  @Override
  public boolean supportsSchemasInTableDefinition() {
    return true;
  }

  @Override
  public boolean supportsColumnCommentsInTableDefinition() {
    return false;
  }

  @Override
  protected boolean isNameFriendlyCharacter(final char ch) {
    // This override answers true for exactly two characters, underscore and dollar, and false for
    // every other character passed to it.
    return ch == '_' || ch == '$';
  }

  @Override
  public @Nullable String getNameForKind(@NotNull ObjectKind kind) {
    // Foreign tables are written as EXTERNAL TABLE in generated text; every other kind keeps the
    // superclass name.
    return kind == ObjectKind.FOREIGN_TABLE ? "EXTERNAL TABLE" : super.getNameForKind(kind);
  }

  @Override
  protected @NotNull DdlOperations getDdlOperations() {
    return new DasDdlOperations.DefaultDdlOperationsBuilder(this).build();
  }

  @Override
  public boolean supportsTableComment() {
    return true;
  }

  @Override
  public String getBinaryLiteralString(@NotNull byte[] binaryData) {
    // The Java literal yields E'\\x, so inside the escape string the server sees a single
    // backslash before x. For example, the two bytes 0x0A and 0xFF give E'\\x' followed by their
    // four hex digits and a closing quote.
    return "E'\\\\x" + DialectUtils.toHexString(binaryData) + "'";
  }

  /**
   * Matches on the product name alone and ignores the version; the name is trimmed and lower-cased
   * first. For example, " PostgreSQL 8.0.2" matches, and a null name returns false.
   */
  public boolean supportsProduct(@Nullable String databaseProductName, @NotNull String databaseProductVersion) {
    if (databaseProductName == null) return false;
    if (databaseProductName.trim().toLowerCase(Locale.ENGLISH).startsWith("postgresql")) return true;
    return false;
  }

  @Override
  public boolean supportsColumnComment() {
    return true;
  }

  @Override
  public boolean supportsDropColumn() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlDropColumn(@NotNull DdlBuilder builder, @NotNull DasColumn column) {
    return DialectUtils.getColumnDropSQL(builder, column);
  }

  @Override
  public @NotNull DdlBuilder sqlDefineColumn(@NotNull DdlBuilder builder, DasColumn column, final boolean singlePk) {
    return DialectUtils.getColumnDefinitionSQL(builder, column, singlePk);
  }

  /**
   * Kept false to match sqlDropRule, which throws.
   */
  @Override
  public boolean supportsDropRule() {
    return false;
  }

  @Override
  public @NotNull DdlBuilder sqlDropTable(@NotNull DdlBuilder builder, @NotNull DasTable table, boolean cascadeConstraints, final boolean isMaterializedView, @NotNull DasModel model) {

    // The TABLE keyword is always written and no companion type drop is requested; CASCADE is the
    // text used when cascadeConstraints is set.
    final boolean addTableKeyword = true;
    final boolean dropType = false;

    return DialectUtils.getTableDropSQL(builder, table, addTableKeyword, cascadeConstraints, dropType, "CASCADE", false);
  }

  @Override
  public @NotNull String getTypeName(@NotNull DataType dataType) {
    // Types with JDBC code NULL have no usable name parts, so their raw specification string is
    // returned unchanged.
    if (dataType.jdbcType == Types.NULL) {
      return dataType.getSpecification();
    }
    String typeName = dataType.typeName;
    final int jdbcType = dataType.jdbcType;
    // bool and oid keep their native names instead of whatever the generic JDBC name for BIT or
    // BIGINT would give.
    if (jdbcType == Types.BIT && "bool".equals(typeName)) return "bool";
    if (jdbcType == Types.BIGINT && "oid".equals(typeName)) return "oid";

    // The scale holds the fractional seconds precision. A timestamp with scale 3 gets "(3)"
    // appended to the JDBC name; with scale 6 nothing is appended.
    if (jdbcType == Types.TIME || jdbcType == Types.TIMESTAMP) {
      int fractionalSecondsPrecision = dataType.getScale();
      return JdbcUtil.getJdbcTypeName(dataType, false) + (fractionalSecondsPrecision != FRACTIONAL_SECONDS_PRECISION_MAX
        ? "(" + fractionalSecondsPrecision + ")"
        : "");
    }

    // A length of 131089 gives a bare "numeric". Otherwise precision 10 with scale 2 gives
    // "numeric(10, 2)", and precision 10 with scale 0 gives "numeric(10)".
    if (jdbcType == Types.NUMERIC) {
      String numericSpec = "numeric"
        + (dataType.getLength() == 131089
           ? ""
           : "(" + dataType.getPrecision() + (dataType.getScale() == 0 ? "" : ", " + dataType.getScale()) + ")");
      return numericSpec;
    }

    return super.getTypeName(dataType);
  }

  @Override
  public @NotNull DdlBuilder sqlAddPrimaryKey(@NotNull DdlBuilder builder, @NotNull DasTableKey pk) {
    return DialectUtils.getAddPrimaryKeySQL(builder, pk, false);
  }

  @Override
  public @NotNull DdlBuilder sqlAlterColumnComment(@NotNull DdlBuilder builder, @NotNull DasColumn column) throws UnsupportedOperationException {
    // Constraint quoting is switched off only while the comment statement is written. Afterwards
    // it is set back to false, not to whatever value the builder had before.
    builder.suppressQuoteConstraints(true);
    return DialectUtils.getColumnCommentAlterSQL(
      builder,
      column, isCommentDroppedByNull(), DbSqlUtil.getSqlDialect(this)
    ).suppressQuoteConstraints(false);
  }

  @Override
  public @NotNull DdlBuilder sqlAlterColumnNullable(@NotNull DdlBuilder builder, @NotNull DasColumn column) {
    builder.keywords("ALTER", "TABLE").space();
    builder.qualifiedRef(column.getTable());
    builder.space().keywords("ALTER", "COLUMN").space();
    builder.columnRef(column).space();
    // A nullable column gives DROP NOT NULL and a NOT NULL column gives SET NOT NULL, so the
    // statement reads ALTER TABLE s.t ALTER COLUMN c SET NOT NULL.
    builder.keyword(!column.isNotNull() ? "DROP" : "SET").space().keyword("NOT").space().keyword("NULL");
    return builder;
  }

  @Override
  public boolean supportsRenameColumn() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlAlterColumnName(@NotNull DdlBuilder builder, @NotNull DasColumn from, @NotNull String toName) {
    final String alterClause = "RENAME COLUMN";
    final String toClause = "TO";
    return DialectUtils.getColumnNameAlterSQL(builder, from, toName, alterClause, toClause);
  }

  @Override
  public boolean supportsAlterColumnType() {
    // Kept false to match sqlAlterColumnType, which throws.
    return false;
  }

  @Override
  public @NotNull DdlBuilder sqlAlterColumnType(@NotNull DdlBuilder builder, @NotNull DasColumn from, @NotNull DasColumn to)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Alter column type is not supported by Redshift");
  }

  @Override
  public boolean supportsAlterColumnNull() {
    return true;
  }

  @Override
  public boolean supportsAlterColumnDefault() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlAlterColumnDefault(@NotNull DdlBuilder builder, @NotNull DasColumn column) {
    return DialectUtils.getColumnDefaultAlterOrDropSQL(builder, column);
  }

  @Override
  public @NotNull DdlBuilder sqlDropPrimaryKey(@NotNull DdlBuilder builder, @NotNull DasTableKey pk) {
    return DialectUtils.getDropPrimaryKeySQL(builder, pk, true, false);
  }

  @Override
  public @NotNull DdlBuilder sqlDropProcedure(@NotNull DdlBuilder builder, @NotNull DasRoutine procedure) {
    // The routine kind's enum constant name becomes the keyword after DROP.
    String type = procedure.getRoutineKind().name();
    builder.keyword("DROP").space().keyword(type);
    builder.space();
    builder.qualifiedRef(procedure).symbol("(");

    boolean first = true;
    // Only IN and INOUT arguments go into the signature and OUT ones are skipped. For f(a IN int,
    // b OUT text, c INOUT bool), only the types of a and c are listed, separated by ", ".
    for (DasArgument arg : DasUtil.getParameters(procedure)) {
      DasArgument.Direction direction = arg.getArgumentDirection();
      if (direction != DasArgument.Direction.IN && direction != DasArgument.Direction.INOUT) continue;

      if (first) {
        first = false;
      } else {
        builder.symbol(",").space();
      }
      builder.type(arg);
    }

    builder.symbol(")");

    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlDropTrigger(@NotNull DdlBuilder builder, @NotNull DasTrigger trigger) {
    // Drop trigger, rule and operator requests all throw rather than produce SQL.
    throw new UnsupportedOperationException("Drop trigger is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlDropRule(@NotNull DdlBuilder builder, final @NotNull DasTableChild rule) {
    throw new UnsupportedOperationException("Drop rule is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlDropOperator(@NotNull DdlBuilder builder, @NotNull DasOperator operator) {
    throw new UnsupportedOperationException("Drop operator is not supported by Redshift");
  }

  @Override
  public boolean supportsCreateDatabase() {
    return true;
  }

  public boolean supportsSequence() {
    return false;
  }

  @Override
  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  @Override
  public boolean supportsIndexes() {
    return false;
  }

  public boolean supportsTablespace() {
    return false;
  }

  public boolean supportsAccessMethods() {
    return true;
  }

  @Override
  public boolean supportsDropView() {
    return true;
  }

  @Override
  public boolean supportsRenameView() {
    return true;
  }

  @Override
  public boolean supportsAutoIncrement() {
    return false;
  }

  @Override
  public boolean supportsEmptyTables() {
    return false;
  }

  public boolean supportsMultipleRowInserts() {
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
  public boolean supportsCreateIndex() {
    return false;
  }

  public boolean supportsCreateSequence() {
    return false;
  }

  @Override
  public boolean supportsCreateTable() {
    return true;
  }

  @Override
  public boolean supportsDropMaterializedView() {
    return false;
  }

  @Override
  public boolean supportsDropOperator() {
    return false;
  }

  @Override
  public boolean supportsDropType() {
    return true;
  }

  @Override
  public boolean supportsDropSchema() {
    return true;
  }

  public boolean supportsCreateView() {
    return true;
  }

  @Override
  public boolean supportsDropConstraint() {
    return true;
  }

  @Override
  public boolean supportsDropIndex() {
    return false;
  }

  @Override
  public boolean supportsDropSequence() {
    return false;
  }

  @Override
  public boolean supportsInsertInto() {
    return true;
  }

  @Override
  public boolean supportsRenameTable() {
    return true;
  }

  public boolean supportsSequenceInformation() {
    return false;
  }

  /**
   * No index access methods are offered, as an empty array, while getIndexStorageOptions below
   * returns null rather than an empty array.
   */
  public String[] getIndexAccessMethodsTypes() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  public String[] getIndexStorageOptions() {
    return null;
  }

  @Override
  public @NotNull DdlBuilder sqlRenameTable(@NotNull DdlBuilder builder, @NotNull DasTable table, final @NotNull String newName) {
    builder.keyword("ALTER TABLE").space();
    builder.qualifiedRef(table);
    builder.space().keywords("RENAME", "TO").space();
    builder.newName(newName);
    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlCreateView(@NotNull DdlBuilder builder, @NotNull DasTable view, final @NotNull String definition, @NotNull String checkOption) {
    // The checkOption argument is ignored. The definition text is appended as plain SQL after AS,
    // with no quoting or validation.
    builder.keywords("CREATE", "OR", "REPLACE", "VIEW").space().qualifiedRef(view).space().keyword("AS").space().plain(definition);
    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlRenameView(@NotNull DdlBuilder builder, @NotNull DasTable view, final @NotNull String newName) {
    // Views are renamed with the same ALTER TABLE ... RENAME TO statement used for tables.
    return sqlRenameTable(builder, view, newName);
  }

  @Override
  public @NotNull DdlBuilder sqlDropView(@NotNull DdlBuilder builder, @NotNull DasTable view, boolean cascade) {
    return DialectUtils.getDropViewSQL(builder, view, cascade);
  }

  /**
   * Index and sequence operations all throw, in line with the false support flags above.
   */
  @Override
  public @NotNull DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder, @NotNull DasIndex index, @NotNull String accessMethod, @NotNull String tablespace, @NotNull String constraints) {
    throw new UnsupportedOperationException("Create index is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlDropIndex(@NotNull DdlBuilder builder, @NotNull DasTable table, @Nullable DasIndex index, @NotNull String indexName, boolean cascade) {
    throw new UnsupportedOperationException("Drop index is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlCreateSequence(@NotNull DdlBuilder builder, @NotNull DasTable sequence, @NotNull String increment, @NotNull String minimum, @NotNull String maximum, @NotNull String start, @NotNull String cache, boolean cycle) {
    throw new UnsupportedOperationException("Create sequence is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlAlterSequence(@NotNull DdlBuilder builder, @NotNull DasTable sequence, @NotNull String increment, @NotNull String minimum, @NotNull String maximum, @NotNull String restart, @NotNull String cache, boolean cycle) {
    throw new UnsupportedOperationException("Alter sequence is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlSequenceInformation(@NotNull DdlBuilder builder, @NotNull DasTable sequence) {
    throw new UnsupportedOperationException("Sequence information is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlDropSequence(@NotNull DdlBuilder builder, @NotNull DasObject sequence, boolean cascade) {
    throw new UnsupportedOperationException("Drop sequence is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlAddForeignKey(@NotNull DdlBuilder builder, @NotNull DasForeignKey keyInfo, boolean matchFull, boolean autoFKIndex) {
    return DialectUtils.getAddForeignKeyConstraintSQL(builder, keyInfo, matchFull, autoFKIndex, this);
  }

  @Override
  public @NotNull DdlBuilder sqlAddUniqueConstraint(@NotNull DdlBuilder builder, @NotNull DasTable table, @Nullable DasObject constraint, @NotNull String constraintName, @NotNull List<DasColumn> columns) {
    DialectUtils.getAddUniqueConstraintSQL(builder, table, constraint, constraintName, columns);
    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlAddColumnAutoIncrement(@NotNull DdlBuilder builder, @NotNull DasColumn column) {
    throw new UnsupportedOperationException("Add autoincrement is not supported by Redshift");
  }

  @Override
  public @NotNull DdlBuilder sqlDropConstraint(@NotNull DdlBuilder builder, @NotNull DasTable table, @Nullable DasObject constraint, @NotNull String constraintName) {
    return DialectUtils.getDropConstraintSQL(builder, table, constraint, constraintName);
  }

  @Override
  public @NotNull String tryToLoadTableDefinition(@NotNull DasTable table, @NotNull DatabaseConnection connection) throws Exception {
    return PostgresDialectHelper.getTableDefinition(table, connection);
  }

  @Override
  public boolean supportsTableInfo() {
    return true;
  }

  @Override
  public @NotNull Map<String, Object> tryToLoadTableInfo(@NotNull DbTable element, @NotNull DatabaseConnection connection) throws Exception {
    // Returns the single result row as a map whose "rows" entry is reltuples cast to INT, which is
    // the catalog's row estimate and not a count. Only ordinary tables and views ('r' or 'v')
    // qualify. The schema and table names go through escapeSql and are then placed by
    // String.format into LIKE patterns declared with ESCAPE '#'.
    return DbImplUtil.resultRowAsMap(connection,
                                     String.format("SELECT CAST(reltuples as INT) as rows FROM pg_catalog.pg_class C\n" +
                                                   "  LEFT JOIN pg_catalog.pg_namespace N ON (N.oid = C.relnamespace)\n" +
                                                   "WHERE (relkind = 'r' OR relkind = 'v') AND nspname LIKE '%s' ESCAPE '#' AND relname LIKE '%s' ESCAPE '#'",
                                                   DbImplUtil.escapeSql(DasUtil.getSchema(element), true, this),
                                                   DbImplUtil.escapeSql(element.getName(), true, this)));
  }

  @Override
  public boolean supportsSearchPath() {
    return true;
  }

  @Override
  public SearchPath tryToLoadSearchPath(@NotNull DatabaseSystem system, @NotNull DatabaseConnection connection) throws SQLException {
    // Fetches the current database as column a and the effective schema list as column b in one
    // row.
    Map<String, Object> map = DbImplUtil.resultRowAsMap(connection, "select current_database() as a, current_schemas(false) as b");
    String db = String.valueOf(map.get("a"));
    Object[] schemas = ObjectUtils.tryCast(map.get("b"), Object[].class);
    // With no database name or no schema array, null is returned, meaning no search path could be
    // loaded.
    if (StringUtil.isEmpty(db) || schemas == null || schemas.length == 0) return null;
    ObjectPath dbPath = ObjectPath.create(db, ObjectKind.DATABASE);
    // Non-string entries are dropped, and each schema becomes a SCHEMA path under the current
    // database path, kept in server order.
    return SearchPath.of(JBIterable.of(schemas).filter(String.class).transform(it -> dbPath.append(it, ObjectKind.SCHEMA)).toList());
  }

  @Override
  public String sqlSetSearchPath(@NotNull SearchPath path) {
    // Only a path whose current element is a schema can be set; otherwise null signals that no
    // statement applies.
    if (path.getCurrent().kind != ObjectKind.SCHEMA) return null;
    // Identifier quoting is turned on so each schema name is emitted as a quoted identifier. For
    // the path [public, sales] the names are joined with ", " after "set search_path = ".
    DdlBuilder builder = new DdlBuilder().plain("set search_path = ").quoteIdentifiers(true);
    boolean first = true;
    for (ObjectPath e : path.elements) {
      if (!first) builder.plain(", ");
      first = false;
      builder.identifier(e.getName());
    }
    return builder.getStatement();
  }


  @Override
  public boolean supportsTableDefinition() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlAddColumn(@NotNull DdlBuilder builder, @NotNull DasColumn column, @NotNull Set<DasColumn.Attribute> attrs) {
    DialectUtils.getAddColumnSQL(builder, column, true, true, true, DasUtil.isAutoGenerated(column) ? "serial" : null);
    builder.newStatement();
    // An empty or null comment produces no COMMENT statement at all.
    if (StringUtil.isNotEmpty(column.getComment())) {
      sqlAlterColumnComment(builder, column);
      builder.newStatement();
    }
    return builder;
  }

  @Override
  public boolean supportsAddColumn() {
    return true;
  }

  @Override
  public boolean supportsViewDefinition() { return true; }

  @Override
  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(@NotNull DasObject element) {
    // quotes are doubled so that names are embedded as literals
    return Pair.create("select view_definition from information_schema.views where table_schema = '" +
                   String.valueOf(DasUtil.getSchema(element)).replace("'", "''") + "' and table_name = '" +
                   element.getName().replace("'", "''") + "'",
                   DbImplUtil.ConcatenationProps.NO_CONCAT);
  }

  @Override
  public boolean supportsProcedureDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(@NotNull DasRoutine element) {
    // The routine name alone selects the rows, so overloaded routines with the same name each
    // yield a row.
    return Pair.create("select routine_definition from information_schema.routines where routine_schema = '" +
                   String.valueOf(DasUtil.getSchema(element)).replace("'", "''") + "' and routine_name = '" +
                   element.getName().replace("'", "''") + "'", DbImplUtil.ConcatenationProps.NO_CONCAT);
  }
  
  @Override
  public @NotNull String tryToLoadProcedureDefinition(@NotNull final DasRoutine proc, @NotNull final DatabaseConnection connection) throws Exception {
    // Tries pg_get_functiondef first on servers reporting version 8.4 or later. If that query
    // throws, the exception is logged at info level and the catalog-based rebuild below runs
    // instead. The version read happens before the try, so a failure there propagates to the
    // caller.
    DatabaseMetaData md = ObjectUtils.assertNotNull(connection.getMetaData());
    DdlBuilder builder = new DdlBuilder().withDialect(this).qualifyReferences(true);
    Version curVersion = Version.of(md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion());
    try {
      if (curVersion.isOrGreater(8, 4)) {
        // The result rows are joined as lines; the last two arguments are passed through to
        // concatStringResults unchanged.
        return DbImplUtil.concatStringResults(connection,
                                              this,
                                              "SELECT pg_get_functiondef(p.oid)" +
                                              " FROM pg_proc p" +
                                              " JOIN pg_namespace n ON n.oid=pronamespace WHERE" +
                                              " proname = " + PostgresDialectHelper.str(proc.getName()) + " AND " +
                                              "nspname = " + PostgresDialectHelper.str(DasUtil.getSchema(proc)),
                                              0, DbImplUtil.ConcatenationProps.LINES);
      }
    } catch (Exception ex) {
      Logger.getInstance(getClass()).info(ex);
    }

    //older versions of postgres
    final boolean isPre81 = Version.of(8, 0).isOrGreater(curVersion);
    // Sets how many argument slots the query selects and joins, with at least 15. Three arguments
    // give max(10, 3) + 5 = 15, and twelve give 12 + 5 = 17.
    final int limit = Math.max(10, Iterables.size(proc.getArguments())) + 5;

    // On pre-8.1 servers the argument modes and defaults are replaced by a dummy null column, so
    // later readers of those columns only see them on newer servers.
    String query = "SELECT proname, proisagg, prosecdef, proisstrict, proretset, provolatile, pronargs, prosrc, probin,\n" +
                   "       lanname, \n" +
                   PostgresDialectHelper.typeArg("tr", "rettype", "prorettype", isPre81) + ",\n" +
                   PostgresDialectHelper.select(limit, isPre81) + "\n       " +
                   (isPre81 ? "null dummy" : "proargmodes, pg_catalog.pg_get_expr(proargdefaults, 0) as proargdefaults") + "\n" +
                   "  FROM pg_proc\n" +
                   "  JOIN pg_namespace nsp ON nsp.oid=pronamespace\n" +
                   "  JOIN pg_language l ON l.oid=prolang\n" +
                   PostgresDialectHelper.joinType("tr", "prorettype", isPre81) + "\n" +
                   PostgresDialectHelper.join(limit, isPre81) +
                   "  WHERE proname = " + PostgresDialectHelper.str(proc.getName()) + " AND " +
                   "nsp.nspname = " + PostgresDialectHelper.str(DasUtil.getSchema(proc)) + "\n";

    try (Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery(query)) {
    // One CREATE OR REPLACE FUNCTION statement is built per matching row, so each overload sharing
    // the name becomes a separate statement.
    while (rs.next()) {
      builder.keywords("CREATE", "OR", "REPLACE", "FUNCTION").space().qualifiedRef(proc).symbol("(");
      // SignatureBuilder reads the argument and return type columns from the current row, so it
      // must be created anew for each row before anything else reads it.
      PostgresDialectHelper.SignatureBuilder signatureBuilder = new PostgresDialectHelper.SignatureBuilder(isPre81, rs);
      signatureBuilder.buildArguments(builder);
      builder.symbol(")");
      builder.newLine().space(2).keyword("RETURNS").space();
      signatureBuilder.buildReturn(builder);
      String language = rs.getString("lanname");
      String src = ObjectUtils.notNull(rs.getString("prosrc"), "").trim();

      // C-language functions are written as AS 'probin', 'prosrc', naming the library file and
      // symbol. Every other language gets its source wrapped in $BODY$ dollar quotes, followed by
      // a LANGUAGE clause.
      if ("c".equals(language)) {
        builder.newLine()
          .keyword("AS").newLine()
          .symbol("'").plain(rs.getString("probin")).symbol("'").symbol(",").space()
          .symbol("'").plain(src).symbol("'");
      }
      else {
        builder.newLine().keyword("AS").newLine().plain("$BODY$").newLine().plain(src).newLine().plain("$BODY$").newLine()
          .keyword("LANGUAGE").space().plain(language).space();
      }

      // provolatile 'v' gives VOLATILE and 'i' gives IMMUTABLE; any other value, including null,
      // falls through to STABLE.
      String provolatile = rs.getString("provolatile");
      if ("v".equals(provolatile)) {
        builder.keyword("VOLATILE");
      } else if ("i".equals(provolatile)) {
        builder.keyword("IMMUTABLE");
      } else {
        builder.keyword("STABLE");
      }

      if (rs.getBoolean("proisstrict")) {
        builder.space().keyword("STRICT");
      }
      if (rs.getBoolean("prosecdef")) {
        builder.space().keyword("SECURITY DEFINER");
      }

      // Ends the statement so the next overload starts a fresh one in the same builder.
      builder.newStatement();
    }
    }
    return builder.getStatement();
  }

  @Override
  public boolean supportsSequenceDefinition() {
    return true;
  }

  @Override
  public @NotNull Pair<String, DbImplUtil.ConcatenationProps> sqlSequenceDefinition(@NotNull DasObject element) {
    // Throws even though supportsSequenceDefinition returns true, so callers checking only the
    // flag still reach this exception.
    throw new UnsupportedOperationException("Sequence definition is not supported by Redshift");
  }

  @Override
  public boolean supportsQualifiedAsteriskInCalls() { return true; }

  @Override
  public @NotNull DdlBuilder sqlDefinePrototype(@NotNull DdlBuilder builder, @NotNull DasRoutine routine, boolean longMode, boolean withReturn) {
    // The parameter iterable is walked several times below, so it is held once here and reused.
    Iterable<? extends DasArgument> parameters = DasUtil.getParameters(routine);

    boolean returnsTypeExplicit = false;
    String returnsTypeSpec = null;
    // A return argument marks the return type as explicit and supplies its specification text.
    DasArgument returnArg = routine.getReturnArgument();
    if (returnArg != null) {
      returnsTypeExplicit = true;
      returnsTypeSpec = returnArg.getDataType().getSpecification();
    }
    int outs = 0;
    for (DasArgument parameter : parameters) {
      if (parameter.getArgumentDirection().isOut()) ++outs;
    }
    builder.symbol("(");
    boolean first = true;
    for (DasArgument parameter : parameters) {
      if (first) {
        first = false;
      }
      else {
        builder.symbol(",").space();
      }
      DasArgument.Direction argumentDirection = parameter.getArgumentDirection();
      // Names and modes are written in long mode, or for any parameter that is not purely IN. A
      // plain IN parameter in short mode shows only its type.
      if (longMode || !argumentDirection.isIn()) {
        if (StringUtil.isNotEmpty(parameter.getName())) {
          builder.identifier(parameter, parameter.getName()).space();
        }
        // An INOUT parameter gets "in out" and an OUT parameter gets "out". In long mode, a IN int
        // and b INOUT text read as "a int, b in out text"; in short mode the first becomes just
        // its type.
        if (argumentDirection.isOut()) {
          if (argumentDirection.isIn()) {
            builder.keyword("in").space();
          }
          builder.keyword("out").space();
        }
      }
      builder.type(parameter);
    }
    builder.symbol(")");

    if (!returnsTypeExplicit) {
      if (outs == 1) {
        for (DasArgument parameter : parameters) {
          if (parameter.getArgumentDirection().isOut()) {
            returnsTypeSpec = parameter.getDataType().getSpecification();
          }
        }
      }
      else {
        returnsTypeSpec = "record";
      }
    }
    // The return clause is written only when the routine has a return argument, withReturn is set
    // and the type text is non-empty. Long mode writes " returns <type>" and short mode writes ":
    // <type>".
    if (returnsTypeExplicit && withReturn && StringUtil.isNotEmpty(returnsTypeSpec)) {
      if (longMode) {
        builder.space().keyword("returns").space();
      }
      else {
        builder.plain(": ");
      }
      builder.type(returnsTypeSpec);
    }
    return builder;
  }

  @Override
  public @NotNull DdlBuilder sqlDefineProcedure(@NotNull DdlBuilder builder, @NotNull DasRoutine routine) {
    // Uses the long prototype with its return clause, so parameter names, modes and the return
    // type all appear after the qualified name.
    builder.keywords("create", "function").space().qualifiedRef(routine);
    return sqlDefinePrototype(builder, routine, true, true);
  }

  @Override
  public boolean isValidPlainIdentifier(@NotNull String identifier) {
    // Expects a non-empty identifier, since charAt(0) throws StringIndexOutOfBoundsException on an
    // empty string. The first character must be a letter or underscore, and the rest may also be
    // digits, dollar or hash. For example "a$1" passes these checks but "1a" fails. Names that
    // pass still go through the superclass check.
    char c = identifier.charAt(0);
    if (!Character.isLetter(c) && c != '_') return false;
    for (int i = 1, len = identifier.length(); i < len; i++) {
      c = identifier.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') return false;
    }
    return super.isValidPlainIdentifier(identifier);
  }

  @Override
  public @NotNull DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @Nullable DasObject object, @NotNull DasObject qualifier) {
    // Prefers the enclosing schema as the qualifier. When there is none, the nearest
    // EXTERNAL_SCHEMA ancestor is used, and its name becomes the prefix.
    DasObject schema = DasUtil.getSchemaObject(qualifier);
    DasObject schemaOrExternal = schema == null ? DasUtil.getParentOfKind(qualifier, ObjectKind.EXTERNAL_SCHEMA, false) : schema;
    return builder.
      qualifiedRef(object, identifier, schemaOrExternal, DasUtil.getName(schemaOrExternal), null, null, null, null);
  }

  public boolean supportsCorrelatedSubQuery() {
    return false;
  }

  @Override
  public int getJavaTypeForNativeType(@NotNull String nativeColumnTypeName) {
    // These information_schema domain names are matched case-insensitively and mapped to CHAR,
    // INTEGER and VARCHAR; all other names go to the superclass.
    if ("character_data".equalsIgnoreCase(nativeColumnTypeName)) return Types.CHAR;
    if ("cardinal_number".equalsIgnoreCase(nativeColumnTypeName)) return Types.INTEGER;
    if ("xml".equalsIgnoreCase(nativeColumnTypeName)) return Types.VARCHAR;

    return super.getJavaTypeForNativeType(nativeColumnTypeName);
  }

  @Override
  public boolean supportsCommonTableExpression() {
    return true;
  }

  @Override
  public @NotNull DdlBuilder sqlExplainPlan(@NotNull DdlBuilder builder, @NotNull String statement, boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {
    builder.keywords("explain").space();
    // "explain " is already in the builder when the exception is thrown, so a caller reusing the
    // builder after catching it sees that partial text.
    if (analyze) throw new UnsupportedOperationException("EXPLAIN ANALYZE is not supported by Redshift");
    builder.plain(statement);
    return builder;
  }

  @Override
  public boolean supportsLoadDatabaseList() {
    return true;
  }

  @Override
  public @NotNull List<String> tryToLoadDatabaseList(@NotNull DatabaseConnection connection) throws SQLException {
    // Template databases are excluded, and each remaining datname becomes one list entry.
    return DbImplUtil.executeAndGetResult(connection, "SELECT datname as name FROM pg_database WHERE datistemplate = false", DbImplUtil.RS_AS_STRING_LIST);
  }

  @Override
  public boolean hasRowId(@Nullable DatabaseSystem system) {
    return false;
  }

  @Override
  public @Nullable DatabaseDialectEx.VersionParser getVersionParser() {
    // Version strings from this dialect are parsed by the platform's generic Version.parseVersion.
    return com.intellij.openapi.util.Version::parseVersion;
  }

  @Override
  public @Nullable String sqlResetSearchPath() {
    // Restores the server default search path, the counterpart of sqlSetSearchPath.
    return "set search_path to default";
  }
}
