// Stand-in for the database plug-in's DbImplUtil: the server kind behind a dialect, the registered dialect of a connection.
package com.intellij.database.util;

import com.intellij.database.dialects.DatabaseDialectEx;
import org.jetbrains.dekaf.Rdbms;

import java.util.Locale;

public final class DbImplUtil {
  private DbImplUtil() {
  }

  public static Rdbms getRdbms(DatabaseDialectEx dialect) {
    return Rdbms.of(dialect.getDisplayName().replace(" ", "").toUpperCase(Locale.ENGLISH));
  }

  /** Elements whose data source has a connection to go to. */
  public static final com.intellij.openapi.util.Condition<com.intellij.database.psi.DbElement> CAN_CONNECT_TO =
    e -> e != null && e.getDataSource() != null;

  /** The stand-in keeps no data sources per file. */
  public static com.intellij.database.psi.DbDataSource findDataSource(com.intellij.openapi.project.Project project,
                                                                       com.intellij.openapi.vfs.VirtualFile file) {
    return null;
  }

  public static DatabaseDialectEx getDatabaseDialect(com.intellij.database.model.RawConnectionConfig config) {
    return guessDatabaseDialect(config);
  }

  /**
   * The dialect that plugin.xml registers (database.dialect) for the kind of server the driver and URL name (MariaDB's
   * driver names MySQL's kind); the generic one for any other server.
   */
  public static DatabaseDialectEx guessDatabaseDialect(com.intellij.database.model.RawConnectionConfig config) {
    com.intellij.database.DatabaseFamilyId family = com.intellij.database.DatabaseFamilyId.forConnection(config);
    ClassLoader loader = DbImplUtil.class.getClassLoader();
    for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "database.dialect")) {
      Object dialect = com.intellij.ide.plugins.ExampleHost.create("database.dialect", entry.getAttribute("implementation"), "", loader).instanceOrFail();
      if (dialect instanceof DatabaseDialectEx ex && ex.getFamilyId() == family) return ex;
    }
    return com.intellij.database.dialects.GenericDialect.INSTANCE;
  }

  /** A driver definition whose class matches the configured one. */
  public static com.intellij.database.dataSource.DatabaseDriver guessDatabaseDriver(com.intellij.database.model.RawConnectionConfig config) {
    for (com.intellij.database.dataSource.DatabaseDriver d : com.intellij.database.dataSource.DatabaseDriverManager.getInstance().getDrivers()) {
      if (d.getDriverClass() != null && d.getDriverClass().equals(config.getDriverClass())) return d;
    }
    return null;
  }

  public static void performSrcOperation(com.intellij.database.model.basic.BasicModModel model, Object transaction, boolean modal,
                                         Runnable operation) {
    operation.run();
  }

  public static Rdbms getRdbms(com.intellij.database.DatabaseFamilyId family) {
    return Rdbms.of(family.name());
  }

  /** The stand-in keeps no PSI for model objects. */
  public static com.intellij.database.psi.DbElement findElement(com.intellij.database.psi.DbDataSource dataSource,
                                                                com.intellij.database.model.DasObject object) {
    return null;
  }

  public static DatabaseDialectEx getDatabaseDialect(com.intellij.database.psi.DbElement element) {
    return com.intellij.database.dialects.GenericDialect.INSTANCE;
  }

  /** The local data source behind a data source element, or null when it has none. */
  @SuppressWarnings("unchecked")
  public static <T extends com.intellij.database.dataSource.AbstractDataSource> T getMaybeLocalDataSource(com.intellij.database.psi.DbDataSource dataSource) {
    Object delegate = dataSource == null ? null : dataSource.getDelegate();
    return delegate instanceof com.intellij.database.model.RawConnectionConfig ? (T)delegate : null;
  }

  /** Reads a result of a query. */
  public interface ResultSetReader<T> {
    T read(java.sql.ResultSet resultSet) throws java.sql.SQLException;
  }

  /** The first column of every row. */
  public static final ResultSetReader<java.util.List<String>> RS_AS_STRING_LIST = rs -> {
    java.util.List<String> result = new java.util.ArrayList<>();
    while (rs.next()) result.add(rs.getString(1));
    return result;
  };

  public static <T> T executeAndGetResult(com.intellij.database.dataSource.DatabaseConnection connection, String sql,
                                          ResultSetReader<T> reader) throws java.sql.SQLException {
    try (java.sql.Statement statement = connection.createStatement(); java.sql.ResultSet rs = statement.executeQuery(sql)) {
      return reader.read(rs);
    }
  }

  /** The given column of the result: of its first row, or of every row one per line for LINES. */
  public static String concatStringResults(com.intellij.database.dataSource.DatabaseConnection connection, DatabaseDialectEx dialect,
                                           String sql, int column, ConcatenationProps props) throws java.sql.SQLException {
    return executeAndGetResult(connection, sql, rs -> {
      StringBuilder text = new StringBuilder();
      while (rs.next()) {
        String value = rs.getString(column);
        if (text.length() > 0) text.append('\n');
        if (value != null) text.append(value);
        if (props != ConcatenationProps.LINES) break;
      }
      return text.toString();
    });
  }

  /** The first row by column label; pairs of names after the query rename labels. */
  public static java.util.Map<String, Object> resultRowAsMap(com.intellij.database.dataSource.DatabaseConnection connection, String sql,
                                                             String... renames) throws java.sql.SQLException {
    return executeAndGetResult(connection, sql, rs -> {
      java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
      if (!rs.next()) return row;
      java.sql.ResultSetMetaData meta = rs.getMetaData();
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        String label = meta.getColumnLabel(i);
        for (int r = 0; r + 1 < renames.length; r += 2) {
          if (renames[r].equalsIgnoreCase(label)) label = renames[r + 1];
        }
        row.put(label, rs.getObject(i));
      }
      return row;
    });
  }

  /** The text for use inside a quoted SQL string: quotes and backslashes doubled. */
  public static String escapeStr(String text) {
    return text.replace("\\", "\\\\").replace("'", "''");
  }

  /** The text as an SQL string, in quotes when asked. */
  public static String escapeSql(String text, boolean quote, DatabaseDialectEx dialect) {
    String escaped = text == null ? "" : text.replace("'", "''");
    return quote ? "'" + escaped + "'" : escaped;
  }

  /** How the parts of a definition text are joined. */
  public static final class ConcatenationProps {
    public static final ConcatenationProps NO_CONCAT = new ConcatenationProps();
    public static final ConcatenationProps LINES = new ConcatenationProps();
  }

  /** The schema or database to switch to before working on the element; the stand-in model has none. */
  public static com.intellij.database.model.DasNamespace getSearchPathObjectForSwitch(com.intellij.database.psi.DbElement element) {
    return null;
  }

  /** The model object behind a database element; any other object is its own. */
  public static Object unwrap(Object element) {
    return element instanceof com.intellij.database.psi.DbElement ? ((com.intellij.database.psi.DbElement)element).getDelegate() : element;
  }
}
