/*
 * Writes imported rows to a database through a connection. Before the import, the outer target
 * runs a select-all query on the target table to read its real column descriptors. It checks their
 * count against the configured consumers, replaces the consumers with them, and then lets an inner
 * target prepare a remote batch statement. Batches, inserted-row counts and the end of the import
 * are passed straight to that inner target. The inner target keeps the prepared statement between
 * calls, so beforeImportStart has to run before importBatch.
 */
package com.intellij.database.dbimport;

import com.intellij.database.console.JdbcEngine;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import com.intellij.database.remote.dbimport.BatchRecords;
import com.intellij.database.remote.dbimport.ErrorRecord;
import com.intellij.database.remote.jdbc.ColumnInfo;
import com.intellij.database.remote.jdbc.JdbcNativeUtil;
import com.intellij.database.remote.jdbc.impl.RemoteBatchPreparedStatement;
import com.intellij.database.remote.jdbc.impl.RemoteBatchPreparedStatementImpl;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.JdbcUtil;
import com.intellij.util.containers.ContainerUtil;

import java.rmi.RemoteException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Rdbms;

public class DatabaseImportTarget implements ImportTarget {
  private final DatabaseConnection myConnection;
  private final ImportManager myManager;
  private final JdbcTarget myJdbcTarget;

  public DatabaseImportTarget(@NotNull DatabaseConnection connection, @NotNull ImportManager manager) {
    myConnection = connection;
    myManager = manager;
    myJdbcTarget = new JdbcTarget(manager, connection);
  }

  @Override
  public void beforeImportStart(@NotNull ImportInfo info) throws Exception {
    // Columns are read first, so the inner target prepares its statements after the consumers have
    // been replaced.
    retrieveColumns(info);
    myJdbcTarget.beforeImportStart(info);
  }

  @Override
  public void afterImportEnd(@NotNull ImportInfo info) {
    myJdbcTarget.afterImportEnd(info);
  }

  @Override
  public @NotNull List<ErrorRecord> importBatch(@NotNull ImportInfo info, @NotNull BatchRecords records) throws SQLException, RemoteException {
    return myJdbcTarget.importBatch(info, records);
  }

  @Override
  public @Nullable Long getInsertedRows() throws RemoteException {
    return myJdbcTarget.getInsertedRows();
  }

  private void retrieveColumns(@NotNull ImportInfo info) throws Exception {
    // The query is used only to read column descriptors from its result set; no rows are read.
    final DdlBuilder builder = myManager.getDialect().sqlSelectAll(
      ImportManager.createConfiguredBuilder(info.getContext()), info.getTable(), info.getContext().getDataSource(), null, null, false, 1
    );
    final List<ColumnDescriptor> columns = getColumns(myConnection, builder);
    // A null list means the query gave no result set, and the configured consumers are kept
    // unchanged.
    if (columns == null) return;
    final int actual = columns.size();
    final int expected = info.getConsumers().size();
    // A mismatch aborts the import before any batch statement is prepared. For example, a table
    // with 4 columns and 5 configured consumers fails here.
    if (actual != expected) {
      throw new IllegalStateException(
        String.format("Columns count is different from expected (actual: %s, expected: %s)",
                      actual, expected));
    }
    info.setConsumers(columns);
  }

  private @Nullable List<ColumnDescriptor> getColumns(@NotNull DatabaseConnection connection,
                                                      @NotNull DdlBuilder builder) throws Exception {
    final Statement statement = connection.createStatement();
    try {
      final ResultSet resultSet = statement.executeQuery(builder.getStatement());
      if (resultSet == null) return null;
      return ContainerUtil.list(JdbcEngine.getColumnDescriptors(resultSet, myManager.getDialect()));
    }
    finally {
      // The statement is closed even when the query or the descriptor reading throws.
      JdbcUtil.closeStatementSafe(statement);
    }
  }



  /**
   * Holds the prepared batch statement as mutable state, from beforeImportStart until
   * afterImportEnd closes it.
   */
  private static class JdbcTarget implements ImportTarget {
    private final ImportManager myManager;
    private final DatabaseConnection myConnection;
    private RemoteBatchPreparedStatement myStatement;


    JdbcTarget(@NotNull ImportManager manager, @NotNull DatabaseConnection connection) {
      myManager = manager;
      myConnection = connection;
    }

    @Override
    public void beforeImportStart(@NotNull ImportInfo info) throws Exception {
      final DatabaseMetaData metaData = myConnection.getMetaData();
      // Each of the three features is used only when the connection metadata reports support and
      // the manager setting enables it. Null metadata turns all three off.
      final boolean transactions = metaData != null && metaData.supportsTransactions() && myManager.shouldUseTransactions();
      final boolean batches = metaData != null && metaData.supportsBatchUpdates() && myManager.shouldUseBatches();
      final boolean savepoints = metaData != null && metaData.supportsSavepoints() && myManager.shouldUseSavepoints();
      final int linesPerStatement = myManager.getLinesPerStatement();

      final List<String> queriesBefore = myManager.getFastModeOnQueries(info);
      // These fast-mode queries run only when table locking is requested. A failure here
      // propagates and aborts setup, unlike the matching off-queries at the end.
      if (info.shouldLockTable()) {
        execute(myConnection, queriesBefore);
      }

      if (transactions) {
        myConnection.setAutoCommit(false);
      }

      // Two insert templates are built: one sized for linesPerStatement rows and one for a single
      // row.
      final String statement = myManager.getInsertStatement(info, linesPerStatement);
      final String oneLine = myManager.getInsertStatement(info, 1);
      final String lockQuery = info.shouldLockTable() ? myManager.getLockQuery(info) : null;
      final Rdbms rdbms = DbImplUtil.getRdbms(info.getContext().getDialect());
      List<ColumnInfo> columnInfos = info.cache().getColumnInfos();
      final RemoteBatchPreparedStatementImpl.Configuration configuration = new RemoteBatchPreparedStatementImpl.Configuration(rdbms,
                statement, oneLine, lockQuery, columnInfos, transactions, savepoints, batches, linesPerStatement);

      myStatement = myConnection.prepareBatchStatement(configuration);
    }

    @Override
    public @NotNull List<ErrorRecord> importBatch(@NotNull ImportInfo info, @NotNull BatchRecords records)
      throws RemoteException, SQLException {
      // An empty batch returns no errors without touching the prepared statement.
      if (records.isEmpty()) return ContainerUtil.emptyList();
      // The remainder sizes the insert template for the trailing rows. For example, 23 lines with
      // 10 per statement gives 3. An exact multiple gives 0, which Math.max raises to 1.
      int lastCount = records.getLinesCount() % myManager.getLinesPerStatement();
      final String lastSql = myManager.getInsertStatement(info, Math.max(lastCount, 1));
      return myStatement.addBatch(records, lastSql);
    }

    @Override
    public void afterImportEnd(@NotNull ImportInfo info) {
      // The off-queries run under the same lock condition as the on-queries. Their errors are
      // swallowed so the statement below still gets closed.
      final List<String> queriesAfter = myManager.getFastModeOffQueries(info);
      if (info.shouldLockTable()) {
        executeIgnore(myConnection, queriesAfter);
      }

      JdbcNativeUtil.closeRemoteStatementSafe(myStatement);
    }

    @Override
    public @Nullable Long getInsertedRows() throws RemoteException {
      // Null until beforeImportStart has prepared a statement.
      return myStatement == null ? null : myStatement.getInsertedLinesCount();
    }

    /**
     * A single statement runs the queries in list order. The first failure stops the rest and is
     * rethrown after the statement is closed.
     */
    private static void execute(@NotNull DatabaseConnection connection, @NotNull List<String> queries) throws SQLException {
      Statement statement = connection.createStatement();
      try {
        for (String query : queries) {
          statement.execute(query);
        }
      }
      finally {
        JdbcUtil.closeStatementSafe(statement);
      }
    }

    /**
     * Any exception is discarded, including one raised while creating the statement.
     */
    private static void executeIgnore(@NotNull DatabaseConnection connection, @NotNull List<String> queries) {
      try {
        execute(connection, queries);
      }
      catch (Exception ignore) {}
    }
  }
}
