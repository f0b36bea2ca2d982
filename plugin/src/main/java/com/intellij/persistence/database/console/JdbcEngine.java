/*
 * Runs console SQL against a JDBC connection and edits result rows, doing all statement execution
 * on one worker thread and handing back Futures. Query methods (executeStatement, loadData,
 * deleteData, updateData, insertData) queue a task that calls executeStatementInner with a
 * ResultSetProcessor, which gets each result set in turn. A processor may return a continuation
 * value, which makes the same query run again so a changed row or page can be re-read. The
 * key-based row editors (deleteRows, updateRows, insertRows) build parameterized SQL with
 * DdlBuilder and run it through executeUpdateStatementInner. myConnection and myOutputHandler are
 * shared by all tasks, and setOutputHandler has to be called before anything is queued, because
 * the tasks print through it.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.rmi.RemoteUtil;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUIUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.dialects.PostgresqlDialect;
import com.intellij.persistence.database.dialects.SqliteDialect;
import com.intellij.persistence.database.dialects.SybaseDialect;
import com.intellij.persistence.database.dialects.TsqlDialect;
import com.intellij.persistence.jdbc.RemoteResultSet;
import com.intellij.persistence.jdbc.impl.FileBlob;
import com.intellij.persistence.jdbc.impl.FileClob;
import com.intellij.persistence.run.ConsoleRunConfiguration;
import com.intellij.persistence.run.DefaultValuesExtractor;
import com.intellij.persistence.run.EditableDataAccessor;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.SingleTableDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;

import gnu.trove.THashSet;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rows are edited in two ways: through an updatable cursor (deleteData, updateData, insertData),
 * or through generated DELETE, UPDATE and INSERT statements that match rows by key values
 * (deleteRows, updateRows, insertRows).
 */
public class JdbcEngine implements EditableDataAccessor, SingleTableDataAccessor, Disposable {

  private static Logger LOG = Logger.getInstance(JdbcEngine.class.getName());

  /**
   * Statements are executed only inside tasks queued here, so they run one at a time in the order
   * submitted. terminate() is the one method that writes myConnection from the caller's thread.
   */
  private final ExecutorService myExecutorService = Executors.newSingleThreadExecutor();

  private OutputHandler.Ex myOutputHandler;
  private final LocalDataSource myDataSource;
  /**
   * Called from ensureConnectionIsOk on the worker thread each time a new connection is needed. It
   * is not called in the constructor.
   */
  private final ThrowableComputable<Connection, Exception> myConnectionFactory;
  /**
   * Stays null until the first task connects, and becomes null again after terminate() or
   * dispose(). A null value makes the next ensureConnectionIsOk reconnect.
   */
  private Connection myConnection;
  /**
   * Applied to the connection at the start of every statement task, so a change takes effect with
   * the next statement.
   */
  private boolean myAutocommit = true;
  private boolean myEditable = true;
  /**
   * When no configuration is given to the constructor, the connection factory replaces this with
   * the driver manager's current default on each reconnect. isStarted and terminate then use that
   * latest value.
   */
  private ConsoleRunConfiguration myConfiguration;

  /**
   * Only picks how connections are made and opens none. Without a configuration, the data source
   * opens the connection itself. With one, the driver manager's driver for that configuration
   * connects to the data source URL with its connection properties.
   */
  public JdbcEngine(final Project project, final LocalDataSource dataSource, @Nullable final ConsoleRunConfiguration configuration) {
    myDataSource = dataSource;
    final JdbcDriverManager driverManager = JdbcDriverManager.getDriverManager(project);
    myConfiguration = configuration != null ? configuration : driverManager.getDefaultRunConfiguration(dataSource);
    myConnectionFactory = configuration == null ?
                          new ThrowableComputable<Connection, Exception>() {
                              @Nullable
                              public Connection compute() throws Exception {
                                myConfiguration = driverManager.getDefaultRunConfiguration(dataSource);
                                return dataSource.getConnection(project);
                              }
                            }
                          : new ThrowableComputable<Connection, Exception>() {
                              public Connection compute() throws Exception {
                                return driverManager.getDriver(dataSource, configuration)
                                  .connect(dataSource.getUrl(), dataSource.getConnectionProperties());
                              }
                            };
  }

  /**
   * Formats the bracketed time prefix that starts every message this class prints to the output
   * handler.
   */
  private final SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Returns the time in brackets followed by a space, so the message text can be appended
   * directly.
   */
  public String currentTime() {
    return "[" + myDateFormat.format(new Date()) + "] ";
  }

  public boolean isEditable() {
    return false;
  }

  public void setEditable(final boolean editable) {
  }

   public boolean isAutocommit() {
    return myAutocommit;
  }

  public void setAutocommit(final boolean autocommit) {
    myAutocommit = autocommit;
  }

  public LocalDataSource getDataSource() {
    return myDataSource;
  }

  /**
   * Tasks read this field when they run, not when they are queued, so replacing it affects tasks
   * that are still waiting.
   */
  public void setOutputHandler(final OutputHandler.Ex outputHandler) {
    myOutputHandler = outputHandler;
  }


  /**
   * Asks the driver manager whether this configuration is active for the data source. It does not
   * look at myConnection.
   */
  public boolean isStarted() {
    return JdbcDriverManager.getDriverManager(myConfiguration.getProject())
      .getActiveConfigurations(myDataSource).contains(myConfiguration);
  }

  /**
   * Clearing the field makes the next task's ensureConnectionIsOk see a null connection and call
   * the factory again.
   */
  public void terminate() {
    JdbcDriverManager.getDriverManager(myConfiguration.getProject()).releaseDriver(myDataSource, myConfiguration);
    myConnection = null;
  }

  /**
   * A start of -1 makes loadData print from row 0 (Math.max(-1, 0)). It also stops loadData from
   * clearing the grid when no result set was processed. The callback is already done, so nobody
   * waits on it.
   */
  public Future<?> executeStatement(final String sqlQuery, final Map<String, String> parameters) {
    return loadData(sqlQuery, -1, true, myOutputHandler.getTabularDataHandler(), new ActionCallback.Done());
  }

  /**
   * Pages a query into the handler. Going forward, the page starts at start. Going backward, it
   * starts at start minus one page, clamped at 0. For example, start 200 with page size 100 shows
   * rows from 100 going backward and from 200 going forward.
   */
  public Future<?> loadData(final String query,
                            final int start,
                            final boolean forward,
                            final TabularDataHandler handler,
                            final ActionCallback callback) {
    // Read on the caller's thread, before the task is queued.
    final int pageSize = handler.getPageSize();
    return myExecutorService.submit(new Runnable() {
                                        public void run() {
                                          // Passing false makes createStatement give a read-only,
                                          // forward-only statement.
                                          executeStatementInner(query, callback, false,
                                            new ResultSetProcessor() {
                                              @Nullable
                                              @Override
                                              public Object handleResultSet(@Nullable final ResultSet resultSet,
                                                                            final long timestamp,
                                                                            @Nullable final Object continuationParam) throws SQLException {
                                                // executeStatementInner passes null only from its
                                                // finally block, when no result was reached
                                                // (connection failure, or a failure before the first
                                                // result). The grid is then reset to no columns and
                                                // no rows, but only for real page loads (start >=
                                                // 0).
                                                if (resultSet == null) {
                                                  if (start >= 0) {
                                                    handler.setColumns(query, new TabularDataHandler.Column[0], 0);
                                                    handler.afterLastRowAdded(0);
                                                  }
                                                }
                                                else {
                                                  printResultSet(resultSet, query, Math.max(forward ? start : start - pageSize, 0), pageSize, handler, timestamp);
                                                }
                                                return null;
                                              }
                                            });
                                        }
                                      });
  }

  public OutputHandler getOutputHandler() {
    return myOutputHandler;
  }

  /**
   * Runs the query on an updatable statement and deletes the given 1-based row numbers through the
   * cursor. The processor returns null, so the query runs only once.
   */
  public Future<?> deleteData(final String query, final int[] rows, final TabularDataHandler handler, final ActionCallback callback) {
    return myExecutorService.submit(new Runnable() {
                                        public void run() {
                                          executeStatementInner(query, callback, true,
                                            new ResultSetProcessor() {
                                              @Nullable
                                              @Override
                                              public Object handleResultSet(@Nullable final ResultSet resultSet,
                                                                            final long timestamp,
                                                                            @Nullable final Object continuationParam) throws SQLException {
                                                if (resultSet != null) {
                                                  deleteRowsInner(resultSet, rows, handler, timestamp);
                                                }
                                                return null;
                                              }
                                            });
                                        }
                                      });
  }

  /**
   * updateDataInner returns Boolean.TRUE when the edited row could not be read back. That value is
   * queued as a continuation, so the query runs again on a read-only statement and the row is
   * re-read without being written a second time.
   */
  public Future<?> updateData(final String query, final int rowNum, final int colNum,
                              final Object value, final TabularDataHandler handler, final ActionCallback callback) {
    return myExecutorService.submit(new Runnable() {
                                      public void run() {
                                        executeStatementInner(query, callback, true,
                                          new ResultSetProcessor() {
                                            @Nullable
                                            @Override
                                            public Object handleResultSet(@Nullable final ResultSet resultSet,
                                                                          final long timestamp,
                                                                          @Nullable final Object continuationParam) throws SQLException {
                                              return resultSet == null ? null : updateDataInner(resultSet, rowNum, colNum, value, handler, timestamp, continuationParam);
                                            }
                                          });
                                      }
                                    });
  }

  /**
   * The first pass inserts the row and returns true, which queues one more pass. The second pass,
   * with continuationParam set, re-runs the query read-only and prints the page from start so the
   * new row is shown. Here start is used as given, without the clamping that loadData does.
   */
  public Future<?> insertData(final String query, final int start,
                              final Object[] values, final TabularDataHandler handler, final ActionCallback callback) {
    final int pageSize = handler.getPageSize();
    return myExecutorService.submit(new Runnable() {
                                      public void run() {
                                        executeStatementInner(query, callback, true,
                                          new ResultSetProcessor() {
                                            @Nullable
                                            @Override
                                            public Object handleResultSet(@Nullable final ResultSet resultSet,
                                                                          final long timestamp,
                                                                          @Nullable final Object continuationParam) throws SQLException {
                                              if (resultSet != null) {
                                                if (continuationParam == null) {
                                                  insertRowsInner(resultSet, values, handler, timestamp);
                                                  return true;
                                                }
                                                else {
                                                  printResultSet(resultSet, query, start, pageSize, handler, timestamp);
                                                }
                                              }
                                              return null;
                                            }
                                          });
                                      }
                                    });
  }

  /**
   * Runs query once per continuation, latest first. Each run walks every result the statement
   * produces: result sets go to processor, and update counts or completion times are printed. The
   * timestamp is taken once, so times reported in later passes include the earlier passes.
   * Failures are printed, not thrown, and callback finally gets whether all passes finished.
   */
  private void executeStatementInner(final String query,
                                     final ActionCallback callback,
                                     final boolean editable,
                                     final ResultSetProcessor processor) {
    Statement statement = null;
    boolean resultProcessed = false;
    boolean done = false;
    long timestamp = System.currentTimeMillis();
    try {
      // The early return still goes through the finally block, so the processor gets a null result
      // set and the callback is marked not done.
      if (!ensureConnectionIsOk()) return;

      final LinkedList<Object> continuations = new LinkedList<Object>();
      do {
        // null on the first pass. On later passes it is the value a processor returned, taken from
        // the end of the list.
        final Object continuation = continuations.isEmpty() ? null : continuations.removeLast();
        // Closes the previous pass's statement. Nulling the variable before createStatement keeps
        // finally from closing the same statement twice if creation throws.
        closeStatement(statement);
        statement = null;
        // A Boolean.TRUE continuation forces a read-only statement. This is used when a pass only
        // needs to read data again, never to modify it.
        statement = createStatement(editable && !Boolean.TRUE.equals(continuation));

        boolean resultSetHere = statement.execute(query);
        int updateCount = statement.getUpdateCount();
        do {
          resultProcessed = true;
          // A result set is fetched only when the driver reported one and gave no positive update
          // count. For example, an INSERT that touches 3 rows gives execute() == false and a count
          // of 3, so "3 row(s) affected in N ms" is printed.
          final ResultSet resultSet = updateCount <= 0 && resultSetHere ? statement.getResultSet() : null;
          if (resultSet != null) {
            // Only non-null processor results are queued, so a pass that returns null adds no
            // further run.
            ContainerUtil.addIfNotNull(continuations, processor.handleResultSet(resultSet, timestamp, continuation));
          }
          else {
            long executionTime = System.currentTimeMillis() - timestamp;
            // A count of -1 with no result set means the driver gave no count, so only the elapsed
            // time is reported.
            if (updateCount != -1) {
              myOutputHandler.print(currentTime() + updateCount + " row(s) affected in " + executionTime + " ms");
            }
            else {
              myOutputHandler.print(currentTime() + "completed in " + executionTime + " ms");
            }
            myOutputHandler.forceSelect();
          }
          // Moves to the next result. The loop ends when there is neither a result set nor an
          // update count (getMoreResults false and count -1), which is the JDBC end-of-results
          // condition.
          resultSetHere = statement.getMoreResults();
          updateCount = statement.getUpdateCount();
        }
        while (resultSetHere || updateCount != -1);
      }
      while (!continuations.isEmpty());
      // Reached only when every pass finished without throwing.
      done = true;
    }
    catch (Exception e) {
      handleException(e, statement, myOutputHandler, currentTime());
    }
    finally {
      closeStatement(statement);
      // Makes sure the processor is called at least once, so callers such as loadData can reset
      // their view after a failure or a missing connection.
      if (!resultProcessed) {
        try {
          processor.handleResultSet(null, timestamp, null);
        }
        catch (SQLException e) {
          LOG.warn(e);
        }
      }
      // Reports success only when done was set; early returns and exceptions both leave it false.
      DbUIUtil.setActionCallbackDone(callback, done);
    }
  }

  /**
   * When editable is requested and isEditable() agrees, asks for an updatable cursor. It is
   * forward-only for drivers whose class name contains "db2" and scroll-sensitive for the rest. If
   * the driver refuses, it falls back to a read-only, forward-only statement and calls
   * setEditable(false). All other requests get the read-only, forward-only form.
   */
  private Statement createStatement(final boolean editable) throws SQLException {
    Statement statement;
    if (editable && isEditable()) {
      try {
        if (myDataSource.getDriverClass().contains("db2")) {
          statement = myConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        } else {
          statement =
          myConnection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        }
      }
      catch (SQLException e) {
        statement = myConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        setEditable(false);
      }
    }
    else {
      statement = myConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }
    return statement;
  }

  private boolean ensureConnectionIsOk() throws Exception {
    try {
      // A null connection throws a NullPointerException, and a closed one throws the
      // IllegalStateException. The catch below handles both the same way, by reconnecting.
      if (myConnection.isClosed()) throw new IllegalStateException();
    }
    catch (Exception e) {
      // Exceptions from the factory propagate to the calling task's catch block, which prints
      // them. The factory may also return null.
      myConnection = myConnectionFactory.compute();
      // After reconnecting, a trial updatable statement is created and closed at once. If that
      // fails, the engine is marked not editable before any real statement runs.
      if (isEditable()) {
        Statement statement = null;
        try {
          statement = createStatement(true);
        }
        catch (Exception e1) {
          setEditable(false);
        }
        finally {
          SQLUtil.closeStatementSafe(statement);
        }
      }
    }
    if (myConnection != null) {
      // Autocommit is set on every call, including when the connection is reused, so the current
      // setting always applies.
      myConnection.setAutoCommit(myAutocommit);
      return true;
    }
    else {
      // Reached when the factory returned null. The caller then returns without executing
      // anything.
      myOutputHandler.error("Connection failed", null);
      return false;
    }
  }

  /**
   * Returns the table only when every column names the same non-empty table, with the same catalog
   * and schema, and the columns can identify a row. That means all primary key columns are present
   * (names compared case-insensitively), or, with no key, the column count equals the table's
   * column count. For example, id and name from a table keyed on id match that table, while
   * columns from a join return null. An empty list returns null.
   */
  public DatabaseTableLongInfo detectTable(final List<TabularDataHandler.Column> columns) {
    if (columns.isEmpty()) return null;
    TabularDataHandler.Column prev = columns.get(0);
    boolean singleTable = StringUtil.isNotEmpty(prev.table);
    for (final TabularDataHandler.Column column : columns) {
      if (!singleTable) break;
      // The first column is compared only as prev, not against itself.
      if (column == prev) continue;
      if (StringUtil.isEmpty(column.table) ||
          !Comparing.equal(column.catalog, prev.catalog) ||
          !Comparing.equal(column.schema, prev.schema) ||
          !Comparing.equal(column.table, prev.table)) {
        singleTable = false;
      }
      prev = column;
    }
    final DatabaseTableLongInfo table =
      singleTable
      ? DbUtil.findTable(myDataSource, prev.table, prev.schema, prev.catalog)
      : null;
    if (table != null) {
      final DatabaseTableKeyInfo pk = table.getPrimaryKey();
      // With no primary key, filterColumns keeps every column as a key, so the result must hold
      // all of the table's columns to match rows exactly.
      if (pk == null) return columns.size() == table.getColumns().size() ? table : null;
      // With fewer columns than key parts, some key column must be missing, so the name check is
      // skipped.
      if (columns.size() < pk.getColumnCount()) return null;
      for (final String name : pk.getColumnNames()) {
        boolean found = false;
        for (final TabularDataHandler.Column column : columns) {
          if (Comparing.strEqual(name, column.name, false)) {
            found = true;
            break;
          }
        }
        if (!found) return null;
      }
    }
    return table;
  }

  /**
   * Builds one DELETE that matches a row on every key column chosen by filterColumns, then runs it
   * once per row with that row's values, adding up the affected counts.
   */
  public Future<?> deleteRows(final DatabaseTableLongInfo table,
                              final List<TabularDataHandler.Column> columns,
                              final List<TabularDataHandler.Row> rows,
                              final TabularDataHandler handler,
                              final ActionCallback callback) {
    // Falls back to the generic dialect when none can be guessed for the data source.
    final DatabaseDialect dialect = ObjectUtils.notNull(DbImplUtil.guessDatabaseDialect(myDataSource), GenericDialect.INSTANCE);
    // filterColumns always returns a new list, so the it.add calls below never change the caller's
    // columns.
    final List<TabularDataHandler.Column> keyColumns = filterColumns(table, columns);
    final DdlBuilder builder = new DdlBuilder().quoteIdentifiers(true).qualifyReferences(true);
    builder.keyword("DELETE").space().keyword("FROM").space().qualifiedRef(table, dialect).space();
    builder.keyword("WHERE").space();
    boolean first = true;
    for (ListIterator<TabularDataHandler.Column> it = keyColumns.listIterator(); it.hasNext(); ) {
      if (first) {
        first = false;
      }
      else {
        builder.space().keyword("AND").space();
      }
      final TabularDataHandler.Column column = it.next();
      final DatabaseColumnInfo columnInfo = DbUtil.findByName(column.name, table.getColumns());
      // A column missing from the table metadata is treated as nullable and gets the null-safe
      // form.
      final boolean nullable = columnInfo == null || columnInfo.isNullable();
      if (nullable) {
        builder.symbol("(");
      }
      builder.identifier(column.name, dialect).space();
      // Values of every type, strings too, are matched with =.
      builder.symbol("=");
      builder.space().symbol("?");
      if (nullable) {
        builder.space().keyword("OR").space().symbol("(");
        builder.identifier(column.name, dialect).space().keywords("IS", "NULL", "AND").space().symbol("?").space().keywords("IS", "NULL");
        builder.symbol(")");
        builder.symbol(")");
        // For a nullable key the SQL uses two placeholders: "(col = ? OR (col IS NULL AND ? IS
        // NULL))". ListIterator.add inserts the same column right after the current one without it
        // being visited, so the parameter list gets it twice, in placeholder order. For keys id
        // (NOT NULL) and name (nullable String) this gives "id = ? AND (name = ? OR (name IS
        // NULL AND ? IS NULL))" with parameters id, name, name.
        it.add(column);
      }
    }
    final String sql = builder.generate();
    final List<List<Object>> params = new ArrayList<List<Object>>();
    // Each row gives one parameter list. executeUpdateStatementInner picks values by
    // column.columnNum, so a repeated nullable key column binds the same value twice.
    for (final TabularDataHandler.Row row : rows) {
      params.add(Arrays.asList(row.values));
    }
    return executeUpdateStatement(sql, keyColumns, params, callback);
  }

  /**
   * Builds "UPDATE table t SET t.col = ? WHERE ..." with the same null-safe key conditions as
   * deleteRows. The "t" alias is dropped for the SQLite, PostgreSQL, T-SQL and Sybase dialects.
   * Each row runs once with the new value first and its key values after it.
   */
  public Future<?> updateRows(final DatabaseTableLongInfo table,
                              final List<TabularDataHandler.Column> columns,
                              final List<TabularDataHandler.Row> rows,
                              final int columnIdx,
                              final Object newValue,
                              final TabularDataHandler handler,
                              final ActionCallback callback) {
    final DatabaseDialect dialect = ObjectUtils.notNull(DbImplUtil.guessDatabaseDialect(myDataSource), GenericDialect.INSTANCE);
    final List<TabularDataHandler.Column> keyColumns = filterColumns(table, columns);
    // columnIdx indexes the caller's full column list, not keyColumns.
    final TabularDataHandler.Column targetColumn = columns.get(columnIdx);
    final boolean alias =
      dialect != SqliteDialect.INSTANCE &&
      dialect != PostgresqlDialect.INSTANCE &&
      dialect != TsqlDialect.INSTANCE &&
      dialect != SybaseDialect.INSTANCE;
    final DdlBuilder builder = new DdlBuilder().quoteIdentifiers(true).qualifyReferences(true);
    builder.keyword("UPDATE").space().qualifiedRef(table, dialect).space();
    if (alias) {
      builder.identifier("t", dialect).space();
    }
    builder.keyword("SET").space();
    if (alias) {
      builder.identifier("t", dialect).symbol(".");
    }
    builder.identifier(targetColumn.name, dialect).space().symbol("=").space().symbol("?").space();
    builder.keyword("WHERE").space();
    boolean first = true;
    for (ListIterator<TabularDataHandler.Column> it = keyColumns.listIterator(); it.hasNext(); ) {
      if (first) {
        first = false;
      }
      else {
        builder.space().keyword("AND").space();
      }
      final TabularDataHandler.Column column = it.next();
      final DatabaseColumnInfo columnInfo = DbUtil.findByName(column.name, table.getColumns());
      final boolean nullable = columnInfo == null || columnInfo.isNullable();
      if (nullable) {
        builder.symbol("(");
      }
      if (alias) {
        builder.identifier("t", dialect).symbol(".");
      }
      builder.identifier(column.name, dialect).space();
      builder.symbol("=");
      builder.space().symbol("?");
      if (nullable) {
        builder.space().keyword("OR").space().symbol("(");
        if (alias) {
          builder.identifier("t", dialect).symbol(".");
        }
        builder.identifier(column.name, dialect).space().keywords("IS", "NULL", "AND").space().symbol("?").space().keywords("IS", "NULL");
        builder.symbol(")");
        builder.symbol(")");
        // Inserts the column again so both placeholders of the nullable condition get a parameter,
        // the same as in deleteRows.
        it.add(column);
      }
    }
    final String sql = builder.generate();
    final ArrayList<TabularDataHandler.Column> paramColumns = new ArrayList<TabularDataHandler.Column>();
    // A synthetic column whose columnNum is columns.size() points at the value appended to each
    // row below. For example, with 3 columns each row becomes [a, b, c, newValue], and index 3
    // gives newValue. Its type 0 is Types.NULL, used if newValue is null.
    paramColumns.add(new TabularDataHandler.Column(columns.size(), null, 0, null, null));
    paramColumns.addAll(keyColumns);
    final List<List<Object>> params = new ArrayList<List<Object>>();
    for (final TabularDataHandler.Row row : rows) {
      params.add(Arrays.asList(ArrayUtil.append(row.values, newValue)));
    }
    return executeUpdateStatement(sql, paramColumns, params, callback);
  }

  /**
   * Inserts each row with one statement whose placeholders follow the column order. For example,
   * two columns give "VALUES (?, ?)". The dialect arranges the INSERT INTO clause.
   */
  public Future<?> insertRows(final DatabaseTableLongInfo table,
                              final List<TabularDataHandler.Column> columns,
                              final List<TabularDataHandler.Row> rows,
                              final TabularDataHandler handler,
                              final ActionCallback callback) {
    final DatabaseDialect dialect = ObjectUtils.notNull(DbImplUtil.guessDatabaseDialect(myDataSource), GenericDialect.INSTANCE);
    final DdlBuilder builder = new DdlBuilder().quoteIdentifiers(true).qualifyReferences(true);
    final List<String> colNames = new ArrayList<String>();
    final List<String> colValues = new ArrayList<String>();
    for (final TabularDataHandler.Column column : columns) {
      colNames.add(column.name);
      colValues.add("?");
    }
    dialect.sqlInsertInto(builder, table, colNames, "VALUES (" + StringUtil.join(colValues, ", ") + ")");
    final String sql = builder.generate();
    final List<List<Object>> params = new ArrayList<List<Object>>();
    for (final TabularDataHandler.Row row : rows) {
      params.add(Arrays.asList(row.values));
    }
    return executeUpdateStatement(sql, columns, params, callback);
  }

  /**
   * With a primary key, keeps the result columns whose names are key column names, compared
   * case-insensitively and in result order. Without one, copies every column, so rows are matched
   * on all of their values.
   */
  @NotNull
  private static List<TabularDataHandler.Column> filterColumns(@NotNull final DatabaseTableLongInfo table, @NotNull final List<TabularDataHandler.Column> columns) {
    final DatabaseTableKeyInfo primaryKey = table.getPrimaryKey();
    if (primaryKey == null) {
      return new ArrayList<TabularDataHandler.Column>(columns);
    }
    else {
      final Set<String> set = new THashSet<String>(CaseInsensitiveStringHashingStrategy.INSTANCE);
      ContainerUtil.addAll(set, primaryKey.getColumnNames());
      final List<TabularDataHandler.Column> result = new ArrayList<TabularDataHandler.Column>(set.size());
      for (final TabularDataHandler.Column column : columns) {
        if (!set.contains(column.name)) continue;
        result.add(column);
      }
      return result;
    }
  }

  /**
   * Queues the statement. Each element of params is one full row of values, indexed by the
   * columns' columnNum.
   */
  public Future<?> executeUpdateStatement(final String sql,
                                          final List<TabularDataHandler.Column> columns,
                                          final List<List<Object>> params,
                                          final ActionCallback callback) {
    return myExecutorService.submit(new Runnable() {
                                        public void run() {
                                          executeUpdateStatementInner(sql, columns, params, callback);
                                        }
                                      });
  }

  /**
   * A single empty parameter list makes the statement run exactly once, with nothing bound.
   */
  public Future<?> executeUpdateStatement(final String sql, final ActionCallback callback) {
    return myExecutorService.submit(new Runnable() {
                                        public void run() {
                                          executeUpdateStatementInner(sql,
                                                                      Collections.<TabularDataHandler.Column>emptyList(),
                                                                      Collections.singletonList(Collections.emptyList()), callback);
                                        }
                                      });
  }

  /**
   * Prepares sql once, binds parameters 1..n from each list through the columns' columnNum, runs
   * it once per list, and prints the total count. Because the total starts at 0, an empty params
   * list runs nothing and reports 0 rows.
   */
  private void executeUpdateStatementInner(final String sql,
                                           final List<TabularDataHandler.Column> columns,
                                           final List<List<Object>> params,
                                           final ActionCallback callback) {
    PreparedStatement statement = null;
    boolean done = false;
    long timestamp = System.currentTimeMillis();
    try {
      if (!ensureConnectionIsOk()) return;
      // Exceptions from here on, including those from setStatementParameter, go to the catch
      // block, and the statement is closed in finally.
      statement = myConnection.prepareStatement(sql);
      int updateCount = 0;
      for (List<Object> list : params) {
        int i = 1;
        for (TabularDataHandler.Column column : columns) {
          setStatementParameter(statement, i++, column, list.get(column.columnNum));
        }
        updateCount += statement.executeUpdate();
      }
      long executionTime = System.currentTimeMillis() - timestamp;
      String message = (updateCount != -1 ? updateCount + " row(s) affected" : "completed") + " in " + executionTime + " ms";
      myOutputHandler.print(currentTime() + message);
      done = true;
    }
    catch (Exception e) {
      done = false;
      handleException(e, statement, myOutputHandler, currentTime());
    }
    finally {
      closeStatement(statement);
      DbUIUtil.setActionCallbackDone(callback, done);
    }
  }

  /**
   * null binds SQL NULL with the column's JDBC type. File-backed blob and clob values are wrapped
   * so the driver reads them from the file. In-memory blob and clob values bind as bytes and
   * string. Anything else goes to setObject for the driver to convert.
   */
  private static void setStatementParameter(final PreparedStatement statement,
                                            final int idx,
                                            final TabularDataHandler.Column column,
                                            final Object value) throws Exception {
    if (value == null) {
      statement.setNull(idx, column.type);
    }
    else if (value instanceof ExternalObjectConverter.FileBlobInfo) {
      final ExternalObjectConverter.FileBlobInfo info = (ExternalObjectConverter.FileBlobInfo)value;
      statement.setBlob(idx, new FileBlob(info.file));
    }
    else if (value instanceof ExternalObjectConverter.FileClobInfo) {
      final ExternalObjectConverter.FileClobInfo info = (ExternalObjectConverter.FileClobInfo)value;
      statement.setClob(idx, new FileClob(info.file, info.charset));
    }
    else if (value instanceof ExternalObjectConverter.BlobInfo) {
      statement.setBytes(idx, ((ExternalObjectConverter.BlobInfo)value).data);
    }
    else if (value instanceof ExternalObjectConverter.ClobInfo) {
      statement.setString(idx, ((ExternalObjectConverter.ClobInfo)value).data);
    }
    else {
      statement.setObject(idx, value);
    }
  }

  /**
   * Prints the statement's warnings first, then the root cause of e. A SQLException root is
   * skipped if its message equals the last warning's, which avoids printing the same message
   * twice. A RemoteException prints its toString, and other types are passed to the handler as a
   * throwable. At the end the output is brought forward when the handler supports it.
   */
  public static void handleException(Exception e, Statement statement, OutputHandler outputHandler, final String timestamp) {
    String currentMessage = null;
    if (statement != null) {
      try {
        for (SQLWarning warnings = statement.getWarnings(); warnings != null; warnings = warnings.getNextWarning()) {
          currentMessage = warnings.getLocalizedMessage();
          outputHandler.error(timestamp + JdbcEngine.getSqlExceptionCode(warnings) + currentMessage, null);
        }
      }
      catch (Exception ex) {
        outputHandler.error(null, ex);
      }
    }
    Throwable t = e;
    // Follows the cause chain to the end, so a SQLException wrapped in other exceptions is still
    // shown with its state and code.
    while (t.getCause() != null) {
      t = t.getCause();
    }
    if (t instanceof SQLException) {
      String localizedMessage = t.getLocalizedMessage();
      if (!Comparing.equal(localizedMessage, currentMessage)) {
        outputHandler.error(timestamp + JdbcEngine.getSqlExceptionCode((SQLException)t) + localizedMessage, null);
      }
      ExceptionUtil.getUserStackTrace(t, LOG);
    }
    else if (t instanceof RemoteException){
      outputHandler.error(timestamp + t.toString(), null);
      ExceptionUtil.getUserStackTrace(t, LOG);
    }
    else {
      outputHandler.error(null, t);
    }
    if (outputHandler instanceof OutputHandler.Ex) {
      ((OutputHandler.Ex)outputHandler).forceSelect();
    }
  }

  /**
   * Builds the prefix from SQL state and vendor code. For example, state "42000" with code 1064
   * gives "[42000][1064] ", state "42000" with code 0 gives "[42000] ", and an empty state with
   * code 0 gives "".
   */
  private static String getSqlExceptionCode(final SQLException e) {
    final String state = e.getSQLState();
    final int code = e.getErrorCode();
    if (StringUtil.isEmpty(state)) {
      return code != 0 ? "[" + code + "] " : "";
    }
    else {
      return code != 0 ? "[" + state + "][" + code + "] " : "[" + state + "] ";
    }
  }

  /**
   * Sends up to pageSize rows from the 1-based start row to handler, then reports the count and
   * times as "execution/total" ms. A pageSize of 0 or less means no limit. When rows remain past
   * the page, the cursor is scrolled to the end so the handler gets the last row number.
   */
  private void printResultSet(@NotNull final ResultSet resultSet,
                             final String sqlQuery,
                             final int start,
                             final int pageSize,
                             final TabularDataHandler handler,
                             final long timestamp) throws SQLException {
    final long executionTime = System.currentTimeMillis() - timestamp;
    final TabularDataHandler.Column[] columnsDescr = getColumnDescriptors(resultSet);
    final List<Object> values = new ArrayList<Object>();
    int rowCount = 0;
    // Tries to put the cursor just before start. If that fails, rowNum stays 0 and the loop skips
    // the leading rows by counting. For example, start 100: absolute(99) gives rowNum 99, and the
    // next row becomes 100, the first one kept.
    int rowNum = tryMoveCursorToPosition(resultSet, start - 1);
    handler.setColumns(sqlQuery, columnsDescr, start);
    // Rows are passed on in chunks. A page of 500 gives chunks of 50, a page of 5 gives chunks of
    // 1, and an unlimited page gives chunks of 100.
    final int chunkSize = pageSize > 0 ? Math.max(pageSize / 10, 1) : 100;
    List<TabularDataHandler.Row> rows = new ArrayList<TabularDataHandler.Row>(chunkSize);
    boolean hasNext;
    // hasNext records whether the loop stopped at the page limit with a row still fetched (true)
    // or ran out of rows (false).
    while (hasNext = resultSet.next()) {
      if (++rowNum < start) continue;
      if (pageSize > 0 && rowCount >= pageSize) {
        break;
      }
      rowCount++;
      final TabularDataHandler.Row row = getCurrentRow(resultSet, columnsDescr, rowNum, handler, values);
      rows.add(row);
      if (rows.size() == chunkSize) {
        handler.addRows(rows);
        rows = new ArrayList<TabularDataHandler.Row>(chunkSize);
      }
      // values is a scratch list reused for each row.
      values.clear();
    }
    if (!rows.isEmpty()) handler.addRows(rows);
    final long totalTime = System.currentTimeMillis() - timestamp;
    final String reportText;
    if (rowCount == 0) {
      reportText = DatabaseMessages.message("console.response.zero.rows.retrieved.in.1", executionTime + "/" + totalTime);
    }
    else {
      reportText = DatabaseMessages.message("console.response.0.rows.retrieved.starting.from.1.in.2", rowCount, start, executionTime + "/" + totalTime);
    }
    myOutputHandler.print(currentTime() + reportText);
    if (hasNext) {
      // scrollToEnd continues counting from rowNum to the end of the result set. The result set
      // must be a RemoteResultSet proxy, and the assert checks that.
      final RemoteResultSet set = RemoteUtil.castToRemote(resultSet, RemoteResultSet.class);
      assert set != null;
      try {
        rowNum = set.scrollToEnd(rowNum);
      }
      catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }
    // rowNum is now the number of the last row seen, or the total reached by scrolling.
    handler.afterLastRowAdded(rowNum);
  }

  /**
   * Returns the row the cursor was moved to, or 0 when the target is 0 or less, when absolute()
   * returns false, or when it throws (as JDBC allows for forward-only cursors). A return of 0
   * tells callers to count rows from the beginning.
   */
  private static int tryMoveCursorToPosition(final ResultSet resultSet, final int position) throws SQLException {
    try {
      int pos = Math.max(position, 0);
      return pos > 0 && resultSet.absolute(pos) ? pos : 0;
    }
    catch (SQLException ex) {
      return 0;
    }
  }

  /**
   * Reads each column of the current row. Columns guessed as BLOB or CLOB are read as Blob or
   * Clob, falling back to getObject if the driver refuses. Every value goes through
   * handler.convertObject, and the row is numbered rowNum.
   */
  private TabularDataHandler.Row getCurrentRow(final ResultSet resultSet,
                                               final TabularDataHandler.Column[] columnsDescr,
                                               final int rowNum,
                                               final TabularDataHandler handler,
                                               final List<Object> values) throws SQLException {
    for (int i = 1; i <= columnsDescr.length; i++) {
      final TabularDataHandler.Column column = columnsDescr[i - 1];
      final int jdbcType = DefaultValuesExtractor.guessJdbcType(column);
      Object o;
      if (jdbcType == Types.BLOB || jdbcType == Types.CLOB) {
        try {
          if (jdbcType == Types.BLOB) {
            o = resultSet.getBlob(i);
          }
          else {
            o = resultSet.getClob(i);
          }
        }
        catch (SQLException e) {
          o = resultSet.getObject(i);
        }
      }
      else {
        o = resultSet.getObject(i);
      }
      final Object s = handler.convertObject(o, column);
      values.add(s);
    }
    return new TabularDataHandler.Row(rowNum, ArrayUtil.toObjectArray(values));
  }

  /**
   * Describes every result column, with position numbers from 0, the column label as the name, and
   * the source catalog, schema and table that detectTable compares.
   */
  public static TabularDataHandler.Column[] getColumnDescriptors(final ResultSet resultSet) throws SQLException {
    final ResultSetMetaData metaData = resultSet.getMetaData();
    final int count = metaData.getColumnCount();
    final TabularDataHandler.Column[] columnsDescr = new TabularDataHandler.Column[count];
    int columnNum = 0;
    for (int i = 1; i <= count; i++) {
      final String name = metaData.getColumnLabel(i);
      final String typeName = metaData.getColumnTypeName(i);
      final int type = metaData.getColumnType(i);
      final String clazz = metaData.getColumnClassName(i);
      final String catalog = metaData.getCatalogName(i);
      final String schema = metaData.getSchemaName(i);
      final String table = metaData.getTableName(i);
      columnsDescr[i - 1] = new TabularDataHandler.Column(columnNum++, name, type, typeName, clazz, catalog, schema, table);
    }
    return columnsDescr;
  }

  /**
   * A null statement is ignored. Close failures are printed instead of thrown, so the finally
   * blocks that call this still reach the callback.
   */
  private void closeStatement(final Statement statement) {
    if (statement == null) return;
    try {
      statement.close();
    }
    catch (Exception e) {
      handleException(e, statement, myOutputHandler, currentTime());
    }
  }

  public void dispose() {
    // The close is queued behind pending tasks, so it never runs while a statement is executing.
    // The connection is read when the close runs, so pending tasks keep using the open one.
    myExecutorService.submit(new Runnable() {
      public void run() {
        final Connection connection = myConnection;
        myConnection = null;
        if (connection != null) {
          try {
            connection.close();
          }
          catch (Exception ignored) {
          }
        }
      }
    });
    // Queued tasks, including the close above, still run after shutdown, but later submissions are
    // rejected.
    myExecutorService.shutdown();
  }

  /**
   * Deletes the given 1-based rows through an updatable cursor, then tells handler which rows
   * went, highest first so earlier removals don't shift later numbers. For example, rows {7, 3, 5}
   * are sorted to {3, 5, 7}, and the cursor moves to row 2 and deletes 3, 5 and 7. They are then
   * reported as 7, 5, 3.
   */
  private void deleteRowsInner(final ResultSet resultSet,
                               final int[] rows,
                               final TabularDataHandler handler,
                               final long timestamp) throws SQLException {
    // Sorts the caller's array in place. The walk below depends on the order being ascending.
    Arrays.sort(rows);
    int rowCount = 0;
    int rowNum = rows.length > 0 ? tryMoveCursorToPosition(resultSet, rows[0] - 1) : 0;
    // Stops once every requested row has been matched or the result set ends. Rows past the end
    // stay unmatched.
    while (resultSet.next() && rowCount < rows.length) {
      rowNum++;
      if (rowNum != rows[rowCount]) continue;
      rowCount++;
      resultSet.deleteRow();
    }
    final long totalTime = System.currentTimeMillis() - timestamp;
    final String reportText;
    if (rowCount == 0) {
      reportText = DatabaseMessages.message("console.response.zero.rows.deleted.in.1", totalTime);
    }
    else {
      reportText = DatabaseMessages.message("console.response.0.rows.deleted.in.2", rowCount, totalTime);
    }
    myOutputHandler.print(currentTime() + reportText);
    ArrayUtil.reverseArray(rows);
    // The matched rows are the smallest, so after the reverse they sit at the end of the array.
    // For example, with {7, 5, 3} and only 3 and 5 matched, i starts at 1 and reports 5 and 3.
    for (int i = rows.length - rowCount; i < rows.length; i++) {
      handler.rowDeleted(rows[i]);
    }
  }

  /**
   * row and col are 1-based. On the first pass (continuationParam null) it writes value, saves the
   * row, then refreshes and re-reads it. If the refresh throws, or the value read back differs
   * from value, it returns TRUE so the query runs again. On that second pass nothing is written:
   * the row is only re-read and passed to handler even if it still differs.
   */
  @Nullable
  private Object updateDataInner(final ResultSet resultSet,
                                final int row,
                                final int col,
                                final Object value,
                                final TabularDataHandler handler,
                                final long timestamp,
                                final Object continuationParam) throws SQLException {
    int rowNum = tryMoveCursorToPosition(resultSet, row - 1);
    TabularDataHandler.Row rowObj = null;
    // Steps until rowNum reaches row. For example, row 5: absolute(4) gives 4, and one next()
    // leaves the cursor on row 5. If the result set ends first, rowNum stays below row and nothing
    // is changed.
    while (resultSet.next() && ++rowNum != row) {
    }
    boolean refreshFailed = false;
    if (rowNum == row) {
      if (continuationParam == null) {
        updateObjectInner(resultSet, col, value);
        resultSet.updateRow();
        try {
          resultSet.refreshRow();
        }
        catch (SQLException e) {
          refreshFailed = true;
        }
      }
      if (!refreshFailed) {
        rowObj = getCurrentRow(resultSet, getColumnDescriptors(resultSet), rowNum, handler, new ArrayList<Object>());
        if (!DbImplUtil.valuesEqual(value, rowObj.values[col - 1])) {
          refreshFailed = continuationParam == null;
          if (refreshFailed) {
            rowObj = null;
          }
        }
      }
    }
    // Only the first pass prints. Zero rows is reported only when the row was not found; otherwise
    // one row is reported, including when it must be re-read.
    if (continuationParam == null) {
      final long totalTime = System.currentTimeMillis() - timestamp;
      final String reportText;
      if (rowObj == null && !refreshFailed) {
        reportText = DatabaseMessages.message("console.response.zero.rows.updated.in.1", totalTime);
      }
      else {
        reportText = DatabaseMessages.message("console.response.0.rows.updated.in.2", 1, totalTime);
      }
      myOutputHandler.print(currentTime() + reportText);
    }
    if (rowObj != null) {
      handler.rowUpdated(rowObj, col);
    }
    // Returns null instead of FALSE, because any non-null value would be queued and cause another
    // pass.
    return refreshFailed ? refreshFailed : null;
  }

  /**
   * File-backed blob and clob values are streamed from their files. Every other value goes to
   * updateObject unchanged.
   */
  private void updateObjectInner(final ResultSet resultSet, final int col, final Object value) throws SQLException {
    if (value instanceof ExternalObjectConverter.FileBlobInfo) {
      resultSet.updateBlob(col, new FileBlob(((ExternalObjectConverter.FileBlobInfo)value).file));
    }
    else if (value instanceof ExternalObjectConverter.FileClobInfo) {
      resultSet.updateClob(col, new FileClob(((ExternalObjectConverter.FileClobInfo)value).file, ((ExternalObjectConverter.FileClobInfo)value).charset));
    }
    else {
      resultSet.updateObject(col, value);
    }
  }

  /**
   * Fills the insert row by position, so values[i] goes to column i + 1, then inserts it and moves
   * the cursor back to the row it was on before.
   */
  private void insertRowsInner(final ResultSet resultSet,
                               final Object[] values,
                               final TabularDataHandler handler,
                               final long timestamp) throws SQLException {
    resultSet.moveToInsertRow();
    for (int i = 0, length = values.length; i < length; i++) {
      updateObjectInner(resultSet, i + 1, values[i]);
    }
    resultSet.insertRow();
    myOutputHandler.print(currentTime() + DatabaseMessages.message("console.response.row.inserted.in.1", System.currentTimeMillis() - timestamp));
    resultSet.moveToCurrentRow();
  }

  /**
   * Receives each result set from executeStatementInner, together with the continuation of the
   * current pass. It is called once with a null result set if no result was reached. A non-null
   * return schedules another run of the query with that value, and Boolean.TRUE also makes that
   * run read-only.
   */
  private interface ResultSetProcessor {

    @Nullable
    Object handleResultSet(@Nullable final ResultSet resultSet,
                           final long timestamp,
                           @Nullable final Object continuationParam) throws SQLException;
  }
}
