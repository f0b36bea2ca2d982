/*
 * Helpers for database elements: comparing cell values, building a select-all query, rendering a
 * result set as an HTML table, and loading table rows or view and procedure source text into a
 * caller's StringBuilder. The tryLoad methods share one pattern: pick a dialect, open a connection
 * through getConnection (local data sources only), run SQL, append to the buffer and close the
 * connection in finally. tryLoadFirstNRows feeds createSelectAllQuery into resultSetToHtml. The
 * other guessDatabaseDialect overloads map a language or a driver class and URL to one of the
 * supported dialects.
 */
package com.intellij.persistence.database;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.lang.Language;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.database.console.ExternalObjectConverter.ClobInfo;
import com.intellij.persistence.database.console.JdbcEngine;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.DatabaseDialects;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbDataSourceElementImpl;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.run.TabularDataHandler;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbImplUtil
{
  @NonNls public static final String CLASS_FILE_EXTENSION = ".class";

  private DbImplUtil() {
  }

  /**
   * Besides plain equality, two Numbers match when both their long and double values agree, so 1
   * and 1.0 are equal but 1 and 1.5 are not (same long value 1, different doubles). A String
   * matches a ClobInfo only if the clob text was not truncated and equals it; the check is
   * one-way, so a ClobInfo passed first and a String second is not matched here.
   */
  public static boolean valuesEqual(final Object v1, final Object v2) {
    if (Comparing.equal(v1, v2)) return true;
    if (v1 instanceof Number && v2 instanceof Number) {
      return ((Number)v1).longValue() == ((Number)v2).longValue() && ((Number)v1).doubleValue() == ((Number)v2).doubleValue();
    }
    return v1 instanceof String && v2 instanceof ClobInfo && !((ClobInfo)v2).truncated && v1.equals(((ClobInfo)v2).data);
  }

  /**
   * Empty or null catalog and schema parts are left out of the qualified name, so a table with
   * only a schema gives schema.table with each part quoted by the data source.
   */
  public static StringBuilder createSelectAllQuery(DatabaseTableInfo table, DataSource dataSource) {
    final StringBuilder b = new StringBuilder();
    final String catalog = table.getCatalog();
    final String schema = table.getSchema();
    if (!StringUtil.isEmpty(catalog)) b.append(dataSource.quoteIdentifier(catalog)).append(".");
    if (!StringUtil.isEmpty(schema)) b.append(dataSource.quoteIdentifier(schema)).append(".");
    final String tableRef = dataSource.quoteIdentifier(table.getName());
    b.append(tableRef);
    // The qualified name built so far is copied into the prefix, so for a name Q the buffer
    // becomes "select Q.* from Q".
    b.insert(0, "select " + b + ".* from ");
    return b;
  }

  /**
   * Writes a header row of column names, then at most size data rows, then one extra row of "..."
   * cells if the result set had more rows. For size 2 and a five-row result, two rows are written,
   * the extra rs.next() finds a third, and the ellipsis row is added. Values go through
   * ExternalObjectConverter and are XML-escaped.
   */
  public static StringBuilder resultSetToHtml(final ResultSet rs, final int size, final StringBuilder b) throws Exception {
    final ExternalObjectConverter extractor = new ExternalObjectConverter();
    final TabularDataHandler.Column[] columns = JdbcEngine.getColumnDescriptors(rs);
    b.append("<table border=\"1\" style=\"border-collapse:collapse\">");
    b.append("<tr>");
    for (TabularDataHandler.Column c : columns) {
      b.append("<th>").append(c.name).append("</th>");
    }
    b.append("</tr>");
    boolean hasNext;
    int row = 0;
    // hasNext stays true only when the loop stopped at the limit with rows still unread.
    while ((hasNext = rs.next())) {
      b.append("<tr>");
      for (int i = 1; i <= columns.length; i++) {
        b.append("<td>");
        final String str = extractor.objectToString(rs.getObject(i), columns[i - 1]);
        // Null values show as "<null>"; text of 50 characters or more is cut to its first 50
        // characters followed by "...".
        final String shortStr = str == null ? "<null>" : str.length() < 50 ? str : (str.substring(0, 50) + "...");
        b.append(StringUtil.escapeXml(shortStr));
      }
      b.append("</tr>");
      // Because row is incremented before the test, even a size of 0 or less writes one row before
      // stopping.
      if (++row >= size) {
        hasNext = rs.next();
        break;
      }
    }
    if (hasNext) {
      b.append("<tr>");
      for (int i = 1; i <= columns.length; i++) {
        b.append("<td>");
        b.append("...");
      }
      b.append("</tr>");
    }
    b.append("</table>");
    return b;
  }

  /**
   * True only when the element's data source delegates to a LocalDataSource whose URL is
   * non-empty; other data sources cannot give a connection through getConnection.
   */
  public static boolean canConnectTo(final DbElement element) {
    final Object ds = element.getDataSource().getDelegate();
    return ds instanceof LocalDataSource && StringUtil.isNotEmpty(((LocalDataSource)ds).getUrl());
  }

  /**
   * Returns null for any data source that is not a LocalDataSource, and callers then append
   * nothing.
   */
  @Nullable
  private static Connection getConnection(final DbElement element) throws Exception {
    final Object ds = element.getDataSource().getDelegate();
    if (ds instanceof LocalDataSource) {
      final LocalDataSource dataSource = (LocalDataSource)ds;
      return dataSource.getConnection(element.getProject());
    }
    return null;
  }

  /**
   * Fills b with the first rowCount rows of the table as HTML; any failure, including from
   * connecting, appends an error message to b instead of throwing.
   */
  public static void tryLoadFirstNRows(final DbTableElement tableElement, final StringBuilder b, final int rowCount) {
    Connection connection = null;
    try {
      connection = getConnection(tableElement);
      if (connection != null) {
        final Statement st = connection.createStatement();
        // The fetch size matches rowCount, so each driver fetch holds no more rows than the HTML
        // will show.
        st.setFetchSize(rowCount);
        final DataSource dataSource = (DataSource)tableElement.getDataSource().getDelegate();
        final ResultSet resultSet = st.executeQuery(createSelectAllQuery(tableElement, dataSource).toString());
        resultSetToHtml(resultSet, rowCount, b);
      }
    }
    catch (Exception e1) {
      // The exception text goes into the HTML as is, without escaping.
      b.append("<b>Unable to load table data:</b><br><code>").append(e1.toString()).append("</code><br>");
    }
    finally {
      SQLUtil.closeConnectionSafe(connection);
    }
  }

  /**
   * Appends the view's source text when the element's dialect supports it; each result row adds
   * its String and Clob column values back to back, then a newline, and other column types are
   * skipped.
   */
  public static void tryLoadViewDefinition(@NotNull final DbTableElement element, final StringBuilder b) {
    final DatabaseDialect dialect = guessDatabaseDialect(element);
    if (!dialect.supportsViewDefinition()) return;
    Connection connection = null;
    try {
      final String sql = dialect.sqlViewDefinition(element);
      connection = getConnection(element);
      if (connection != null) {
        final ResultSet resultSet = connection.createStatement().executeQuery(sql);
        final int colCount = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
          for (int i = 1; i <= colCount; i++) {
            final Object object = resultSet.getObject(i);
            if (object instanceof String) {
              b.append(object);
            }
            else if (object instanceof Clob) {
              final Clob clob = (Clob)object;
              // JDBC clob positions start at 1, so this reads the whole clob; the length is cast
              // to int.
              b.append(clob.getSubString(1L, (int)clob.length()));
            }
          }
          b.append("\n");
        }
      }
    }
    catch (Exception e1) {
      // the view definition is optional, failures are ignored
    }
    finally {
      SQLUtil.closeConnectionSafe(connection);
    }
  }

  /**
   * Same pattern as tryLoadViewDefinition, but only the first column of each row is read.
   */
  public static void tryLoadProcedureDefinition(@NotNull final DbProcedureElement element, final StringBuilder b) {
    final DatabaseDialect dialect = guessDatabaseDialect(element);
    if (!dialect.supportsProcedureDefinition()) return;
    Connection connection = null;
    try {
      final String sql = dialect.sqlProcedureDefinition(element);
      connection = getConnection(element);
      if (connection != null) {
        final ResultSet resultSet = connection.createStatement().executeQuery(sql);
        while (resultSet.next()) {
          final Object object = resultSet.getObject(1);
          if (object instanceof String) {
            b.append(object);
          }
          else if (object instanceof Clob) {
            final Clob clob = (Clob)object;
            b.append(clob.getSubString(1L, (int)clob.length()));
          }
          b.append("\n");
        }
      }
    }
    catch (Exception e1) {
      // the procedure definition is optional, failures are ignored
    }
    finally {
      SQLUtil.closeConnectionSafe(connection);
    }
  }

  /**
   * Sequences, indexes and system indexes count as non-data; any other type, including null,
   * counts as a data table.
   */
  public static boolean isDataTable(@NotNull final DatabaseTableInfo table) {
    final TableType type = table.getTableType();
    return type != TableType.SEQUENCE && type != TableType.INDEX && type != TableType.SYSTEM_INDEX;
  }

  /**
   * Never returns null: data source elements that are not DbDataSourceElementImpl fall back to
   * GenericDialect.INSTANCE.
   */
  @NotNull
  public static DatabaseDialect guessDatabaseDialect(@NotNull final DbElement element) {
    final DbDataSourceElement dataSource = element.getDataSource();
    final DatabaseDialect dialect = dataSource instanceof DbDataSourceElementImpl ? ((DbDataSourceElementImpl)dataSource).getDatabaseDialect() : GenericDialect.INSTANCE;
    return dialect;
  }

  /**
   * Returns the first supported dialect whose display name equals the language's display name
   * exactly, or null if none does.
   */
  @Nullable
  public static DatabaseDialect guessDatabaseDialect(final Language sqlLanguage) {
    final String name = sqlLanguage.getDisplayName();
    for (DatabaseDialect dialect : DatabaseDialects.getSupportedDialects()) {
      if (Comparing.equal(name, dialect.getDisplayName())) return dialect;
    }
    return null;
  }

  /**
   * Returns the first supported dialect in list order that matches the driver class, or null when
   * the driver class is empty or nothing matches.
   */
  @Nullable
  public static DatabaseDialect guessDatabaseDialect(final DatabaseConnectionInfo connectionInfo) {
    final String driverClassName = connectionInfo.getDriverClass();
    final String url = connectionInfo.getUrl();
    if (StringUtil.isNotEmpty(driverClassName)) {
      for (DatabaseDialect dialect : DatabaseDialects.getSupportedDialects()) {
        // The id is the display name without spaces in lower case, so a dialect shown as "SQL
        // Server" gets the id "sqlserver".
        final String id = dialect.getDisplayName().replace(" ", "").toLowerCase();
        if (StringUtil.containsIgnoreCase(driverClassName, id)) return dialect;
        final boolean isMs = Comparing.equal(id, "sqlserver", false);
        if (isMs && StringUtil.containsIgnoreCase(driverClassName, "sqlserver")) return dialect;
        // A jtds driver name alone does not pick a dialect: the URL decides between the sybase and
        // sqlserver ids, and with an empty URL the sqlserver dialect is chosen.
        if (StringUtil.containsIgnoreCase(driverClassName, "jtds")) {
          //noinspection ConstantConditions
          final boolean isSybase = !isMs && Comparing.equal(id, "sybase", false);
          if (StringUtil.isNotEmpty(url)) {
            if (isSybase && StringUtil.containsIgnoreCase(url, "sybase")) {
              return dialect;
            }
            if (isMs && StringUtil.containsIgnoreCase(url, "sqlserver")) {
              return dialect;
            }
          }
          else if (isMs) {
            return dialect;
          }
        }
      }
    }
    return null;
  }
}
