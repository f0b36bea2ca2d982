// Stand-in for the database plug-in's AbstractDatabaseDialect: the base of the server dialects; what a dialect does not override it does not support (false, no text).
package com.intellij.database.dialects;

import com.intellij.database.DatabaseFamilyId;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.model.*;
import com.intellij.database.psi.DbTable;
import com.intellij.database.schemaEditor.generation.DdlOperations;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.vfs.SearchPath;
import com.intellij.database.view.editors.DatabaseEditorCapabilities;
import com.intellij.database.view.editors.DatabaseEditorCapabilities.ForeignKeyEditorCaps;
import com.intellij.database.view.editors.DatabaseEditorCapabilities.TableEditorCaps;
import com.intellij.openapi.util.Pair;

import javax.swing.Icon;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDatabaseDialect implements DatabaseDialectEx {
  public static final String UNSUPPORTED = "unsupported";

  private final MetaModel myMetaModel;
  private final TypeHelper myTypeHelper;
  private final KeywordHelper myKeywordHelper;
  private final Casing myCasing;

  protected AbstractDatabaseDialect(MetaModel metaModel, TypeHelper typeHelper, KeywordHelper keywordHelper, Casing casing) {
    myMetaModel = metaModel;
    myTypeHelper = typeHelper;
    myKeywordHelper = keywordHelper;
    myCasing = casing;
  }

  /** A dialect that alters a column's type, nullability and default in separate statements. */
  public interface SplitAlterColumnSupport {
  }

  @Override
  public MetaModel getMetaModel() {
    return myMetaModel;
  }

  public boolean supportsAddPrimaryKey() {
    return false;
  }

  public boolean supportsDropPrimaryKey() {
    return false;
  }

  /** Whether setting a comment to null removes it. */
  public boolean isCommentDroppedByNull() {
    return false;
  }

  protected DatabaseEditorCapabilities.Capability getColumnEditorCaps(boolean existing) {
    return null;
  }

  protected DatabaseEditorCapabilities.Capability getKeyEditorCaps(boolean existing) {
    return null;
  }

  protected DatabaseEditorCapabilities.Capability getIndexEditorCaps(boolean existing) {
    return null;
  }

  protected boolean isSameName(DasColumn from, DasColumn to) {
    return java.util.Objects.equals(from.getName(), to.getName());
  }

  /**
   * In this stub any two columns count as alike in type, nullability, default, comment and
   * auto-increment, so a column diff only catches renames; the plug-in's dialects compare those
   * attributes.
   */
  protected boolean isSameType(DasColumn from, DasColumn to) {
    return true;
  }

  protected boolean isSameNullability(DasColumn from, DasColumn to) {
    return true;
  }

  protected boolean isSameDefault(DasColumn from, DasColumn to) {
    return true;
  }

  protected boolean isSameComment(DasColumn from, DasColumn to) {
    return true;
  }

  protected boolean isSameAutoInc(DasColumn from, DasColumn to) {
    return true;
  }

  public char closeQuote() {
    return '"';
  }

  /** The name in the dialect's quotes where it is not a plain identifier or quoting is forced. */
  public String quoteIdentifier(String name, boolean force, boolean caseSensitive) {
    if (!force && isValidPlainIdentifier(name)) return name;
    String close = String.valueOf(closeQuote());
    return openQuote() + name.replace(close, close + close) + closeQuote();
  }

  public String getBinaryLiteralString(byte[] value) {
    return null;
  }

  protected DdlOperations getDdlOperations() {
    return null;
  }

  public DatabaseFamilyId getFamilyId() {
    return null;
  }

  protected ForeignKeyEditorCaps getForeignKeyEditorCaps(boolean existing) {
    return null;
  }

  public Icon getIcon() {
    return null;
  }

  public int getJavaTypeForNativeType(String nativeColumnTypeName) {
    // Every native type name gives Types.OTHER in this stub, while the plug-in's dialects map
    // known native names to their JDBC type codes.
    return java.sql.Types.OTHER;
  }

  public String getNameForKind(ObjectKind kind) {
    return kind.code().replace('-', ' ').toUpperCase(java.util.Locale.ENGLISH);
  }

  protected TableEditorCaps getTableEditorCaps(boolean existing) {
    return null;
  }

  public String getTypeName(DataType dataType) {
    return dataType.getSpecification();
  }

  public DatabaseDialectEx.VersionParser getVersionParser() {
    return null;
  }

  public boolean hasRowId(DatabaseSystem system) {
    return false;
  }

  protected boolean isNameFriendlyCharacter(char ch) {
    return false;
  }

  public boolean isValidPlainIdentifier(String name) {
    return name != null && name.matches("[A-Za-z_][A-Za-z0-9_$]*") && (myKeywordHelper == null || !myKeywordHelper.isReservedKeyword(name));
  }

  public char openQuote() {
    return '"';
  }

  public DdlBuilder qualifiedIdentifier(DdlBuilder builder, String id, DasObject dasObject, DasObject qualifier) {
    // Here and in the sql methods below, the builder comes back with nothing written into it, so
    // generated scripts stay empty; the plug-in writes the statement or qualified name into the
    // builder.
    return builder;
  }

  public DdlBuilder sqlAddColumn(DdlBuilder builder, DasColumn column, Set<DasColumn.Attribute> attributes) {
    return builder;
  }

  public DdlBuilder sqlAddColumnAutoIncrement(DdlBuilder builder, DasColumn column) {
    return builder;
  }

  public DdlBuilder sqlAddForeignKey(DdlBuilder builder, DasForeignKey keyInfo, boolean uniq, boolean addFKIndex) {
    return builder;
  }

  public DdlBuilder sqlAddPrimaryKey(DdlBuilder builder, DasTableKey pk) {
    return builder;
  }

  public DdlBuilder sqlAddUniqueConstraint(DdlBuilder builder, DasTable table, DasObject constraint, String constraintName, List<DasColumn> columns) {
    return builder;
  }

  public DdlBuilder sqlAlterColumnComment(DdlBuilder builder, DasColumn column) throws UnsupportedOperationException {
    return builder;
  }

  public DdlBuilder sqlAlterColumnDefault(DdlBuilder builder, DasColumn column) {
    return builder;
  }

  public DdlBuilder sqlAlterColumnDefinition(DdlBuilder builder, DasColumn from, DasColumn to, boolean forceOutput) {
    return builder;
  }

  public DdlBuilder sqlAlterColumnName(DdlBuilder builder, DasColumn from, String toName) {
    return builder;
  }

  public DdlBuilder sqlAlterColumnNullable(DdlBuilder builder, DasColumn column) {
    return builder;
  }

  public DdlBuilder sqlAlterColumnType(DdlBuilder builder, DasColumn from, DasColumn to) throws UnsupportedOperationException {
    return builder;
  }

  public DdlBuilder sqlAlterObjectComment(DdlBuilder builder, DasObject object) {
    return builder;
  }

  public DdlBuilder sqlAlterSequence(DdlBuilder builder, DasTable sequence, String increment, String minimum, String maximum, String restart, String cache, boolean cycle) {
    return builder;
  }

  public DdlBuilder sqlCreateIndex(DdlBuilder builder, DasIndex index, String accessMethod, String tablespace, String constraints) {
    return builder;
  }

  public DdlBuilder sqlCreateSequence(DdlBuilder builder, DasTable sequence, String increment, String minimum, String maximum, String start, String cache, boolean cycle) {
    return builder;
  }

  public DdlBuilder sqlCreateView(DdlBuilder builder, DasTable view, String definition, String checkOption) {
    return builder;
  }

  public DdlBuilder sqlDefineColumn(DdlBuilder builder, DasColumn column, boolean inlinePk) {
    return builder;
  }

  public DdlBuilder sqlDefineForeignKey(DdlBuilder builder, DasForeignKey info, boolean unique) {
    return builder;
  }

  public DdlBuilder sqlDefineProcedure(DdlBuilder builder, DasRoutine routine) {
    return builder;
  }

  public DdlBuilder sqlDefinePrototype(DdlBuilder builder, DasRoutine routine, boolean longMode, boolean withReturn) {
    return builder;
  }

  public DdlBuilder sqlDropColumn(DdlBuilder builder, DasColumn column) throws UnsupportedOperationException {
    return builder;
  }

  public DdlBuilder sqlDropConstraint(DdlBuilder builder, DasTable table, DasObject indexObject, String name) {
    return builder;
  }

  public DdlBuilder sqlDropForeignKey(DdlBuilder builder, DasTable table, DasForeignKey fk, String fkName) {
    return builder;
  }

  public DdlBuilder sqlDropIndex(DdlBuilder builder, DasTable table, DasIndex index, String name, boolean ifExists) {
    return builder;
  }

  public DdlBuilder sqlDropOperator(DdlBuilder builder, DasOperator operator) {
    return builder;
  }

  public DdlBuilder sqlDropPrimaryKey(DdlBuilder builder, DasTableKey pk) {
    return builder;
  }

  public DdlBuilder sqlDropProcedure(DdlBuilder builder, DasRoutine procedure) {
    return builder;
  }

  public DdlBuilder sqlDropRule(DdlBuilder builder, DasTableChild rule) {
    return builder;
  }

  public DdlBuilder sqlDropSequence(DdlBuilder builder, DasObject sequence, boolean ifExists) {
    return builder;
  }

  public DdlBuilder sqlDropTable(DdlBuilder builder, DasTable table, boolean cascadeConstraints, boolean isMaterializedView, DasModel model) {
    return builder;
  }

  public DdlBuilder sqlDropTrigger(DdlBuilder builder, DasTrigger trigger) {
    return builder;
  }

  public DdlBuilder sqlDropView(DdlBuilder builder, DasTable view, boolean ifExists) {
    return builder;
  }

  public DdlBuilder sqlExplainPlan(DdlBuilder builder, String sql, boolean analyze) throws UnsupportedOperationException, IllegalArgumentException {
    return builder;
  }

  public Pair<String, DbImplUtil.ConcatenationProps> sqlProcedureDefinition(DasRoutine element) {
    return null;
  }

  public DdlBuilder sqlRenameTable(DdlBuilder builder, DasTable from, String newName) {
    return builder;
  }

  public DdlBuilder sqlRenameView(DdlBuilder builder, DasTable view, String newName) {
    return builder;
  }

  public String sqlResetSearchPath() {
    return null;
  }

  public Pair<String, DbImplUtil.ConcatenationProps> sqlSequenceDefinition(DasObject element) {
    return null;
  }

  public DdlBuilder sqlSequenceInformation(DdlBuilder builder, DasTable sequence) {
    return builder;
  }

  public String sqlSetSearchPath(SearchPath searchPath) {
    return null;
  }

  public Pair<String, DbImplUtil.ConcatenationProps> sqlTableDefinition(DasObject element) {
    return null;
  }

  public Pair<String, DbImplUtil.ConcatenationProps> sqlViewDefinition(DasObject element) {
    return null;
  }

  public boolean supportsAddColumn() {
    return false;
  }

  public boolean supportsAddForeignKey() {
    return false;
  }

  public boolean supportsDropForeignKey() {
    return false;
  }

  public boolean supportsAddUniqueConstraint() {
    return false;
  }

  public boolean supportsAlterColumnDefault() {
    return false;
  }

  public boolean supportsAlterColumnNull() {
    return false;
  }

  public boolean supportsAlterColumnType() {
    return false;
  }

  public boolean supportsAutoIncrement() {
    return false;
  }

  public boolean supportsCheckOptionsForViews() {
    return false;
  }

  public boolean supportsColumnComment() {
    return false;
  }

  public boolean supportsColumnCommentsInTableDefinition() {
    return false;
  }

  public boolean supportsCommonTableExpression() {
    return false;
  }

  public boolean supportsCreateDatabase() {
    return false;
  }

  public boolean supportsCreateIndex() {
    return false;
  }

  public boolean supportsCreateTable() {
    return false;
  }

  public boolean supportsDropColumn() {
    return false;
  }

  public boolean supportsDropConstraint() {
    return false;
  }

  public boolean supportsDropIndex() {
    return false;
  }

  public boolean supportsDropMaterializedView() {
    return false;
  }

  public boolean supportsDropOperator() {
    return false;
  }

  public boolean supportsDropRule() {
    return false;
  }

  public boolean supportsDropSchema() {
    return false;
  }

  public boolean supportsDropSequence() {
    return false;
  }

  public boolean supportsDropType() {
    return false;
  }

  public boolean supportsDropView() {
    return false;
  }

  public boolean supportsEmptyTables() {
    return false;
  }

  public boolean supportsIndexes() {
    return false;
  }

  public boolean supportsInlineAddPrimaryKey() {
    return false;
  }

  public boolean supportsInsertInto() {
    return false;
  }

  public boolean supportsLoadDatabaseList() {
    return false;
  }

  public boolean supportsProcedureDefinition() {
    return false;
  }

  public boolean supportsQualifiedAsteriskInCalls() {
    return false;
  }

  public boolean supportsRenameColumn() {
    return false;
  }

  public boolean supportsRenameSchema() {
    return false;
  }

  public boolean supportsRenameTable() {
    return false;
  }

  public boolean supportsRenameView() {
    return false;
  }

  public boolean supportsSchemasInTableDefinition() {
    return false;
  }

  public boolean supportsSearchPath() {
    return false;
  }

  public boolean supportsSequenceDefinition() {
    return false;
  }

  public boolean supportsSubSecondTimestamps() {
    return false;
  }

  public boolean supportsSystemViewDefinition() {
    return false;
  }

  public boolean supportsTableComment() {
    return false;
  }

  public boolean supportsTableDefinition() {
    return false;
  }

  public boolean supportsTableInfo() {
    return false;
  }

  public boolean supportsViewDefinition() {
    return false;
  }

  public List<String> tryToLoadDatabaseList(DatabaseConnection c) throws SQLException {
    // The tryToLoad methods send no query over the connection in this stub and give null; the
    // plug-in reads database lists, definitions, search paths and table info from the server.
    return null;
  }

  public String tryToLoadProcedureDefinition(DasRoutine procedure, DatabaseConnection c) throws Exception {
    return null;
  }

  public SearchPath tryToLoadSearchPath(DatabaseSystem dbSystem, DatabaseConnection connection) throws SQLException {
    return null;
  }

  public String tryToLoadTableDefinition(DasTable table, DatabaseConnection c) throws Exception {
    return null;
  }

  public Map<String, Object> tryToLoadTableInfo(DbTable element, DatabaseConnection c) throws Exception {
    return null;
  }
}
